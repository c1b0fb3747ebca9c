/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The base of a history request handler: it keeps the project handler and the last files checkpoint.
 */
package net.ralrolin.scmi.historyrequest;

import net.ralrolin.scmi.IProjectHandler;

public abstract class AbstractHistoryRequestHandler implements IHistoryRequestHandler {
    private IProjectHandler _projectHandler;
    private String _lastFilesCheckpoint;

    public void init(IProjectHandler projectHandler, String lastFilesCheckpoint) {
        _projectHandler = projectHandler;
        _lastFilesCheckpoint = lastFilesCheckpoint;
    }

    public IProjectHandler getProjectHandler() {
        return _projectHandler;
    }

    public String getLastFilesCheckpoint() {
        return _lastFilesCheckpoint;
    }
}
