/*
 * Validates the configured CSV path when the plugin starts and registers the CSV lister as a
 * project source. The lister reads that same file in its own init, so a bad path is caught here
 * first.
 */
package net.ralrolin.scmi.plugin.csvprojects;

import java.io.File;

import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.IScmiExtensionRegistry;
import net.ralrolin.scmi.plugin.AbstractScmiPlugin;
import net.ralrolin.scmi.plugin.PluginMetaData;

/**
 * Supports the harvesting of project definitions from a CSV file.
 */
public class CsvProjectsPlugin extends AbstractScmiPlugin {
    /**
     * Plugin ID
     */
    public static final String ID = "net.ralrolin.scmi.plugin.csvprojects";

    @Override
    public void init(PluginMetaData pluginMetaData, IScmiCore core, IScmiExtensionRegistry registry) throws Exception {
        super.init(pluginMetaData, core, registry);
        File f = CsvFileProjectLister.getCsvFile(getConfiguration());
        // Fails plugin start-up when the path does not exist, so a wrong setting shows up before
        // any projects are read.
        if (!f.exists()) {
            throw new IllegalStateException("The project definition file '" + f.getAbsolutePath()
                    + "' does not exist. Configure this in '" + getPluginMetaData().getPropertyFileName()
                    + "'.");
        }
    }

    protected void registerExtension(IScmiExtensionRegistry registry) {
        // Registers the class, not an instance.
        registry.registerProjectSource(CsvFileProjectLister.class);
    }
}
