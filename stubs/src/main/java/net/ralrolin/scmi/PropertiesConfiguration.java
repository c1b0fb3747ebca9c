/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A configuration backed by properties.
 */
package net.ralrolin.scmi;

import java.util.Properties;
import java.util.Set;

public class PropertiesConfiguration implements IProjectConfiguration {
    private final Properties _properties;

    public PropertiesConfiguration(Properties properties) {
        _properties = properties;
    }

    public String getProperty(String name) {
        return _properties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return _properties.getProperty(name, defaultValue);
    }

    public void setProperty(String name, String value) {
        _properties.setProperty(name, value);
    }

    public Set<String> getPropertyNames() {
        return _properties.stringPropertyNames();
    }
}
