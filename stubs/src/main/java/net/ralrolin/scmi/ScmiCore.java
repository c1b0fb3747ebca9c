/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The smallest core that plays the host: a configuration, a work directory, the loaded plug-ins by id and the extension classes they registered.
 */
package net.ralrolin.scmi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralrolin.scmi.plugin.AbstractScmiPlugin;
import net.ralrolin.scmi.plugin.PluginMetaData;

public class ScmiCore implements IScmiCore, IScmiExtensionRegistry {
    private final IConfiguration _configuration;
    private final File _workDirectory;
    private final Map<String, AbstractScmiPlugin> _plugins = new HashMap<String, AbstractScmiPlugin>();
    private final List<Class<?>> _projectSources = new ArrayList<Class<?>>();
    private final List<Class<?>> _authenticationHandlers = new ArrayList<Class<?>>();

    public ScmiCore(IConfiguration configuration, File workDirectory) {
        _configuration = configuration;
        _workDirectory = workDirectory;
    }

    /**
     * Keeps the plug-in under the id of its meta data and initializes it, which registers its
     * extensions here.
     */
    public void loadPlugin(AbstractScmiPlugin plugin, PluginMetaData pluginMetaData) throws Exception {
        _plugins.put(pluginMetaData.getId(), plugin);
        plugin.init(pluginMetaData, this, this);
    }

    public IConfiguration getConfiguration() {
        return _configuration;
    }

    public File getWorkDirectory() {
        return _workDirectory;
    }

    public AbstractScmiPlugin getPlugin(String id) {
        return _plugins.get(id);
    }

    public void registerProjectSource(Class<?> projectSourceClass) {
        _projectSources.add(projectSourceClass);
    }

    public List<Class<?>> getProjectSources() {
        return _projectSources;
    }

    public void registerAuthenticationHandler(Class<?> authenticationHandlerClass) {
        _authenticationHandlers.add(authenticationHandlerClass);
    }

    public List<Class<?>> getAuthenticationHandlers() {
        return _authenticationHandlers;
    }
}
