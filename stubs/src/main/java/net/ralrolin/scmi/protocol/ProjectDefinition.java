/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A project that a projects request lists.
 */
package net.ralrolin.scmi.protocol;

import java.util.ArrayList;
import java.util.List;

public class ProjectDefinition {
    private String _uri;
    private String _name;
    private String _fullDescription;
    private String _license;
    private String _owner;
    private String _homePageUrl;
    private String _documentationUrl;
    private String _knowledgebaseUrl;
    private String _bugDatabaseUrl;
    private Boost _boost;
    private UpdateCycle _updateCycle;
    private final List<Connection> _connections = new ArrayList<Connection>();
    private final List<AclGroup> _aclGroups = new ArrayList<AclGroup>();

    public void setUri(String uri) {
        _uri = uri;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setFullDescription(String fullDescription) {
        _fullDescription = fullDescription;
    }

    public void setLicense(String license) {
        _license = license;
    }

    public void setOwner(String owner) {
        _owner = owner;
    }

    public void setHomePageUrl(String homePageUrl) {
        _homePageUrl = homePageUrl;
    }

    public void setDocumentationUrl(String documentationUrl) {
        _documentationUrl = documentationUrl;
    }

    public void setKnowledgebaseUrl(String knowledgebaseUrl) {
        _knowledgebaseUrl = knowledgebaseUrl;
    }

    public void setBugDatabaseUrl(String bugDatabaseUrl) {
        _bugDatabaseUrl = bugDatabaseUrl;
    }

    public void setBoost(Boost boost) {
        _boost = boost;
    }

    public void setUpdateCycle(UpdateCycle updateCycle) {
        _updateCycle = updateCycle;
    }

    public List<Connection> getConnections() {
        return _connections;
    }

    public List<AclGroup> getAclGroups() {
        return _aclGroups;
    }

    @Override
    public String toString() {
        return "ProjectDefinition[uri=" + _uri + ", name=" + _name + ", description=" + _fullDescription
                + ", license=" + _license + ", owner=" + _owner + ", homePage=" + _homePageUrl
                + ", documentation=" + _documentationUrl + ", knowledgebase=" + _knowledgebaseUrl
                + ", bugDatabase=" + _bugDatabaseUrl + ", boost=" + _boost + ", updateCycle=" + _updateCycle
                + ", connections=" + _connections + ", aclGroups=" + _aclGroups + "]";
    }
}
