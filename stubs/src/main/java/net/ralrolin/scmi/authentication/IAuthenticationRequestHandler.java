/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Answers the login requests for an authentication handler.
 */
package net.ralrolin.scmi.authentication;

import net.ralrolin.authentication.IUser;

public interface IAuthenticationRequestHandler {
    void init(AbstractAuthenticationHandler authenticationHandler);

    /**
     * @return the user, or null if the login is denied
     */
    IUser authenticateUser(String username, String password) throws Exception;

    /**
     * @return the user, or null if the login is denied
     */
    IUser authenticateUser(String ssoToken) throws Exception;
}
