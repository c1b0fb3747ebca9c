/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The base of a login request handler: it knows its authentication handler.
 */
package net.ralrolin.scmi.authentication;

public abstract class AbstractAuthenticationRequestHandler implements IAuthenticationRequestHandler {
    private AbstractAuthenticationHandler _authenticationHandler;

    public void init(AbstractAuthenticationHandler authenticationHandler) {
        _authenticationHandler = authenticationHandler;
    }

    public AbstractAuthenticationHandler getAuthenticationHandler() {
        return _authenticationHandler;
    }
}
