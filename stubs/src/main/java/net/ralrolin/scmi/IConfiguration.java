/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Settings, read and set by name.
 */
package net.ralrolin.scmi;

import java.util.Set;

public interface IConfiguration {
    String getProperty(String name);

    String getProperty(String name, String defaultValue);

    void setProperty(String name, String value);

    Set<String> getPropertyNames();
}
