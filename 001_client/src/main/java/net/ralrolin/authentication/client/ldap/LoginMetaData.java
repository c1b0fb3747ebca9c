/*
 * Plain mutable holder that pairs a login's username with the set of group names used for that
 * login.
 */
package net.ralrolin.authentication.client.ldap;

import java.util.Set;

/**
 * Encapsulates data such as username and which groups to query for.
 */
public class LoginMetaData {
    private String _username;
    /**
     * Stored by reference and not copied; null is accepted and returned unchanged by the getter.
     */
    private Set<String> _activeGroups;

    public LoginMetaData(String username, Set<String> activeGroups) {
    	_username = username;
    	_activeGroups = activeGroups;
    }
    
    public String getUsername() {
    	return _username;
    }
    
    public void setUsername(String username) {
    	_username = username;
    }

    public Set<String> getActiveGroups() {
    	return _activeGroups;
    }
    
    public void setActiveGroups(Set<String> activeGroups) {
    	_activeGroups = activeGroups;
    }

}
