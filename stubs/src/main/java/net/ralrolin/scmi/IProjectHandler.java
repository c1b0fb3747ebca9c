/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Handles the requests for one project.
 */
package net.ralrolin.scmi;

import java.io.File;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.protocol.Project;

public interface IProjectHandler extends IDisposable {
    void init(IScmiCore scmiCore, IProjectConfiguration configuration, Project project, String projectUid)
            throws Exception;

    Project getProject();

    /**
     * @return where the project's state is kept from one request to the next
     */
    File getProjectStateDirectory();

    /**
     * @return a files request handler for changes since the given checkpoint, or for all files
     *         when it is null
     */
    AbstractFilesRequestHandler handleFilesRequest(String lastFilesCheckpoint) throws ScmiException;

    IHistoryRequestHandler handleHistoryRequest(String lastFilesCheckpoint) throws ScmiException;
}
