/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The host as its applications and plug-ins see it.
 */
package net.ralrolin.scmi;

import java.io.File;

import net.ralrolin.scmi.plugin.AbstractScmiPlugin;

public interface IScmiCore {
    IConfiguration getConfiguration();

    /**
     * @return the directory that holds the state and temp files of the projects
     */
    File getWorkDirectory();

    AbstractScmiPlugin getPlugin(String id);
}
