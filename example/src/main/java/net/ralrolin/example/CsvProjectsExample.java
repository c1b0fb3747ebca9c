package net.ralrolin.example;

import java.io.File;
import java.util.Properties;

import net.ralrolin.scmi.PropertiesConfiguration;
import net.ralrolin.scmi.ScmiCore;
import net.ralrolin.scmi.plugin.PluginMetaData;
import net.ralrolin.scmi.plugin.csvprojects.CsvFileProjectLister;
import net.ralrolin.scmi.plugin.csvprojects.CsvProjectsPlugin;
import net.ralrolin.scmi.projectsrequest.IProjectIteratorHandler;

/**
 * Plays the host for the CSV projects plug-in: loads it with the CSV path in the configuration,
 * creates the project source that it registered and prints each project definition.
 * <p>
 * Arguments: CSV_FILE
 */
public class CsvProjectsExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: CsvProjectsExample CSV_FILE");
            return;
        }
        Properties properties = new Properties();
        properties.setProperty(CsvFileProjectLister.SCMI_CSV_PROJECTLIST_FILEPATH, args[0]);
        ScmiCore core = new ScmiCore(new PropertiesConfiguration(properties), new File("scmi-work"));
        core.loadPlugin(new CsvProjectsPlugin(), new PluginMetaData(CsvProjectsPlugin.ID, "csvprojects.properties"));

        for (Class<?> projectSource : core.getProjectSources()) {
            IProjectIteratorHandler<?> projects = (IProjectIteratorHandler<?>) projectSource.newInstance();
            projects.init(core, "server", null);
            while (projects.hasNext()) {
                System.out.println(projects.next());
            }
            projects.dispose();
        }
    }
}
