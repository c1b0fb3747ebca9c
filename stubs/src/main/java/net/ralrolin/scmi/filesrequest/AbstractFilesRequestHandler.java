/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The base of a files request handler: it keeps the project handler and the last files checkpoint.
 */
package net.ralrolin.scmi.filesrequest;

import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.Project;

public abstract class AbstractFilesRequestHandler implements IDisposable {
    private IProjectHandler _projectHandler;
    private String _lastFilesCheckpoint;

    public void init(IProjectHandler projectHandler, String lastFilesCheckpoint) {
        _projectHandler = projectHandler;
        _lastFilesCheckpoint = lastFilesCheckpoint;
    }

    public IProjectHandler getProjectHandler() {
        return _projectHandler;
    }

    public Project getProject() {
        return _projectHandler.getProject();
    }

    /**
     * @return the checkpoint of the earlier request to report changes since, or null for all files
     */
    public String getLastFilesCheckpoint() {
        return _lastFilesCheckpoint;
    }

    public abstract IDisposableIterator<ScmiFile> createFileIterator() throws ScmiException;

    /**
     * @return the checkpoint that a later request passes back
     */
    public abstract String getCheckpoint();

    public abstract IFilesRequestState getFilesRequestState() throws ScmiException;

    /**
     * Keeps the state that the file iterator built, once the host has taken all its files.
     */
    public abstract void saveCheckpoint() throws ScmiException;
}
