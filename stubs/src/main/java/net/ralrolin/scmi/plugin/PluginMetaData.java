/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * What the host knows of a plug-in before it loads it: its id and its property file.
 */
package net.ralrolin.scmi.plugin;

public class PluginMetaData {
    private final String _id;
    private final String _propertyFileName;

    public PluginMetaData(String id, String propertyFileName) {
        _id = id;
        _propertyFileName = propertyFileName;
    }

    public String getId() {
        return _id;
    }

    public String getPropertyFileName() {
        return _propertyFileName;
    }
}
