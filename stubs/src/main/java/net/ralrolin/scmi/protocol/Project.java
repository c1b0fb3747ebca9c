/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A project as the search engine asks for it: where it lies and its params.
 */
package net.ralrolin.scmi.protocol;

public class Project {
    private String _location;
    private String _params;

    public Project(String location, String params) {
        _location = location;
        _params = params;
    }

    public String getLocation() {
        return _location;
    }

    public void setLocation(String location) {
        _location = location;
    }

    public String getParams() {
        return _params;
    }
}
