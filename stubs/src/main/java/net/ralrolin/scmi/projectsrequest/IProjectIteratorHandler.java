/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A project source: after init it yields the project definitions.
 */
package net.ralrolin.scmi.projectsrequest;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.protocol.ProjectDefinition;

public interface IProjectIteratorHandler<T extends ProjectDefinition> extends IDisposableIterator<T> {
    void init(IScmiCore core, String serverUid, String lastProjectsCheckpoint) throws Exception;
}
