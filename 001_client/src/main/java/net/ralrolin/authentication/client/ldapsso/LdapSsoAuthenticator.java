/*
 * Builds a User for a single-sign-on login from directory data. The mail attribute becomes the
 * email, the normal role is always assigned, and the groups returned by the LDAP service become
 * access groups. A failed attribute read is logged and replaced by the dummy email, and an unknown
 * user leaves access groups empty, so only other exceptions from the group lookup abort the
 * method.
 */
package net.ralrolin.authentication.client.ldapsso;

import java.util.Arrays;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.ralrolin.authentication.UserRole;
import net.ralrolin.authentication.client.ldap.ILdapService;
import net.ralrolin.authentication.client.ldap.LdapAuthenticator;
import net.ralrolin.authentication.impl.User;

import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.apache.log4j.Logger;

/**
 * SSO Authenticator - authenticator to be called when single sign on is used.
 */
public class LdapSsoAuthenticator extends LdapAuthenticator {

    private static Logger LOGGER = Logger.getLogger(LdapSsoAuthenticator.class);

    public LdapSsoAuthenticator(ILdapService ldapService) {
        super(ldapService);
    }

    @Override
    public User authenticateUserImpl(String username, String password) throws Exception {
        sanityCheck();

        // create user and apply roles and groups
        Attribute mailAttribute = null;
        // Any exception here leaves mailAttribute null, so the dummy email is used instead.
        try {
            Attributes userAttributes = _ldapService.getUserAttributes(username);
            mailAttribute = userAttributes.get(_ldapConfiguration.getLdapMailAttributeName());
        } catch (Exception e) {
            LOGGER.error("Unable to get mail attribute for user '" + username + "', attributeName='"
                    + _ldapConfiguration.getLdapMailAttributeName() + "'.", e);
        }

        User user = new User();
        user.setUserName(username);
        // A value that is not a String fails the cast with ClassCastException.
        if (null != mailAttribute && null != mailAttribute.get()) {
            user.setEmail((String) mailAttribute.get());
        } else {
            user.setEmail(DUMMY_EMAIL);
        }

        user.setRoles(Arrays.asList(UserRole.NORMAL.getId()));
        try {
            String[] userAclGroups = _ldapService.authenticateUser(username, password, getActiveGroups());
            // add the user's access groups found in ldap
            user.addAccessGroups(Arrays.asList(userAclGroups));
        } catch (UsernameNotFoundException e) {
            // The user is still returned, with the normal role and no access groups added.
            LOGGER.info("User " + username + "is not existed in LDAP server. His/Her AccessGroup will be empty.");
        }

        LOGGER.info("Authenticated user " + username);
        return user;
    }

}
