/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Gives the contents of one file of a project.
 */
package net.ralrolin.scmi.downloadrequest;

import java.io.InputStream;

import net.ralrolin.scmi.IProjectHandler;

public interface IDownloadHandler {
    void init(IProjectHandler projectHandler);

    InputStream download(String filename, String revision) throws Exception;
}
