/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A file of a project: its path, its revision and what happened to it.
 */
package net.ralrolin.scmi;

import net.ralrolin.scmi.protocol.EventType;

public class ScmiFile {
    private final EventType _action;
    private final String _path;
    private final String _revision;

    public ScmiFile(EventType action, String path, String revision) {
        _action = action;
        _path = path;
        _revision = revision;
    }

    public EventType getAction() {
        return _action;
    }

    public String getPath() {
        return _path;
    }

    public String getRevision() {
        return _revision;
    }

    @Override
    public String toString() {
        return _action + " " + _path + " (revision " + _revision + ")";
    }
}
