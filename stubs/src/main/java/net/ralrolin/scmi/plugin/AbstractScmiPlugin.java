/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The base of a plug-in: init keeps the host's objects and has the plug-in register its extensions.
 */
package net.ralrolin.scmi.plugin;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.IScmiExtensionRegistry;

public abstract class AbstractScmiPlugin {
    private PluginMetaData _pluginMetaData;
    private IScmiCore _core;

    public void init(PluginMetaData pluginMetaData, IScmiCore core, IScmiExtensionRegistry registry)
            throws Exception {
        _pluginMetaData = pluginMetaData;
        _core = core;
        registerExtension(registry);
    }

    protected abstract void registerExtension(IScmiExtensionRegistry registry);

    public PluginMetaData getPluginMetaData() {
        return _pluginMetaData;
    }

    /**
     * @return the host's configuration, where each plug-in's properties carry its id as prefix
     */
    public IConfiguration getConfiguration() {
        return _core.getConfiguration();
    }
}
