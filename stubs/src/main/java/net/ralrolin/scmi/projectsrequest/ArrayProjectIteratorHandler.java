/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A project source that yields the definitions of a list.
 */
package net.ralrolin.scmi.projectsrequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.protocol.ProjectDefinition;

public class ArrayProjectIteratorHandler implements IProjectIteratorHandler<ProjectDefinition> {
    private IScmiCore _core;
    private List<ProjectDefinition> _projects;
    private Iterator<ProjectDefinition> _iterator;

    public ArrayProjectIteratorHandler() {
        this(new ArrayList<ProjectDefinition>());
    }

    public ArrayProjectIteratorHandler(List<ProjectDefinition> projects) {
        setProjects(projects);
    }

    public void init(IScmiCore core, String serverUid, String lastProjectsCheckpoint) throws Exception {
        _core = core;
    }

    public IScmiCore getCore() {
        return _core;
    }

    public IConfiguration getConfiguration() {
        return _core.getConfiguration();
    }

    public void setProjects(List<ProjectDefinition> projects) {
        _projects = projects;
        _iterator = null;
    }

    public boolean hasNext() {
        if (_iterator == null) {
            _iterator = _projects.iterator();
        }
        return _iterator.hasNext();
    }

    public ProjectDefinition next() {
        hasNext();
        return _iterator.next();
    }

    public void dispose() {
    }
}
