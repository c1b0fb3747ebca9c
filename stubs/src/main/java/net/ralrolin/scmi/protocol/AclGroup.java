/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * An access group that may see a project.
 */
package net.ralrolin.scmi.protocol;

public class AclGroup {
    private final String _name;

    public AclGroup(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
