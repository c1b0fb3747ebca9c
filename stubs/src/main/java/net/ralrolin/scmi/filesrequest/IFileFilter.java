/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Decides which files of a project count.
 */
package net.ralrolin.scmi.filesrequest;

public interface IFileFilter {
    boolean accept(String path);
}
