/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A download handler that finds a file by its name and revision.
 */
package net.ralrolin.scmi.downloadrequest;

import java.io.InputStream;

import net.ralrolin.scmi.IProjectHandler;

public abstract class AbstractFilenameRevisionDownloadHandler implements IDownloadHandler {
    private IProjectHandler _projectHandler;

    public void init(IProjectHandler projectHandler) {
        _projectHandler = projectHandler;
    }

    public IProjectHandler getProjectHandler() {
        return _projectHandler;
    }

    public InputStream download(String filename, String revision) throws Exception {
        return createFileInputStream(filename, revision);
    }

    protected abstract InputStream createFileInputStream(String filename, String revision) throws Exception;
}
