/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Answers a history request: the change sets of a project.
 */
package net.ralrolin.scmi.historyrequest;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;

public interface IHistoryRequestHandler {
    void init(IProjectHandler projectHandler, String lastFilesCheckpoint);

    IDisposableIterator<IScmiChangeSet> createChangeSetIterator();

    String getCheckpoint();

    boolean isComplete();
}
