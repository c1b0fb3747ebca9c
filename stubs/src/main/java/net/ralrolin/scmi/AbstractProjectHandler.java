/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The base of a project handler: it keeps the project and its settings, places its state and temp directories under the core's work directory, and makes the request handlers.
 */
package net.ralrolin.scmi;

import java.io.File;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.protocol.Project;

public abstract class AbstractProjectHandler implements IProjectHandler {
    private IScmiCore _core;
    private IProjectConfiguration _configuration;
    private Project _project;
    private String _projectUid;

    public void init(IScmiCore scmiCore, IProjectConfiguration configuration, Project project, String projectUid)
            throws Exception {
        _core = scmiCore;
        _configuration = configuration;
        _project = project;
        _projectUid = projectUid;
    }

    protected abstract AbstractFilesRequestHandler createFilesRequestHandler() throws ScmiException;

    protected abstract IHistoryRequestHandler createHistoryRequestHandler();

    public AbstractFilesRequestHandler handleFilesRequest(String lastFilesCheckpoint) throws ScmiException {
        AbstractFilesRequestHandler handler = createFilesRequestHandler();
        handler.init(this, lastFilesCheckpoint);
        return handler;
    }

    public IHistoryRequestHandler handleHistoryRequest(String lastFilesCheckpoint) throws ScmiException {
        IHistoryRequestHandler handler = createHistoryRequestHandler();
        handler.init(this, lastFilesCheckpoint);
        return handler;
    }

    public Project getProject() {
        return _project;
    }

    public IProjectConfiguration getProjectConfiguration() {
        return _configuration;
    }

    public File getProjectStateDirectory() {
        return new File(new File(_core.getWorkDirectory(), "state"), _projectUid);
    }

    /**
     * Made if it does not exist yet, so that temp files can be created in it.
     */
    public File getProjectTempDirectory() {
        File directory = new File(new File(_core.getWorkDirectory(), "temp"), _projectUid);
        directory.mkdirs();
        return directory;
    }

    public void dispose() {
    }
}
