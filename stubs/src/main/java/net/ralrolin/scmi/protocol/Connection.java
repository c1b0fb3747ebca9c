/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Where a project's sources are reached.
 */
package net.ralrolin.scmi.protocol;

public class Connection {
    private String _location;
    private String _params;
    private String _alias;

    public void setLocation(String location) {
        _location = location;
    }

    public void setParams(String params) {
        _params = params;
    }

    public void setAlias(String alias) {
        _alias = alias;
    }

    @Override
    public String toString() {
        return "Connection[location=" + _location + ", params=" + _params + ", alias=" + _alias + "]";
    }
}
