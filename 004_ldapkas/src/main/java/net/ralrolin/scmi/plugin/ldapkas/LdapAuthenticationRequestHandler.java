/*
 * Checks a username and password against each LDAP authenticator of the owning LdapKasHandler in
 * list order and stops at the first that returns a user. That user's access groups are then pruned
 * in place by the handler's include/exclude patterns.
 */
package net.ralrolin.scmi.plugin.ldapkas;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.client.IAuthenticator;
import net.ralrolin.scmi.authentication.AbstractAuthenticationRequestHandler;

public class LdapAuthenticationRequestHandler extends AbstractAuthenticationRequestHandler {

    public IUser authenticateUser(String username, String password) throws Exception {
        IUser user = null;
        // If every authenticator returns null, or the list is empty because no systems were
        // configured, the method returns null.
        for (IAuthenticator authenticator : getLdapKasHandler().getAuthenticators()) {
            user = authenticator.authenticateUser(username, password);
            if (user != null) {
                // apply any defined patterns to filter groups to include/exclude
                getLdapKasHandler().applyPatterns(user.getAccessGroups());
                break;
            }
        }
        return user;
    }

    public IUser authenticateUser(String ssoToken) throws Exception {
        return null;
    }

    /**
     * Return the containing handler instance
     */
    public LdapKasHandler getLdapKasHandler() {
        // The cast throws ClassCastException if the request handler belongs to any other handler
        // type.
        return (LdapKasHandler)getAuthenticationHandler();
    }
}
