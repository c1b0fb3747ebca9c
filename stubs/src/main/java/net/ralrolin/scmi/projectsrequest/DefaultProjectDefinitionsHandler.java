/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Answers a projects request through the project source that a subclass creates.
 */
package net.ralrolin.scmi.projectsrequest;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ProjectDefinition;

public abstract class DefaultProjectDefinitionsHandler {

    public IProjectIteratorHandler<? extends ProjectDefinition> handleProjectsRequest(String serverUid,
            String lastProjectsCheckpoint) throws ScmiException {
        return createProjectIteratorHandler(serverUid, lastProjectsCheckpoint);
    }

    protected abstract IProjectIteratorHandler<? extends ProjectDefinition> createProjectIteratorHandler(
            String serverUid, String lastProjectsCheckpoint) throws ScmiException;
}
