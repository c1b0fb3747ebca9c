/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * An authentication handler that a plug-in registers: it logs users in through its request handlers and lists the access groups.
 */
package net.ralrolin.scmi.authentication;

import java.util.Set;

import net.ralrolin.scmi.IScmiCore;

public abstract class AbstractAuthenticationHandler {
    private String _defaultEmailDomain;

    public abstract void init(IScmiCore core) throws Exception;

    public abstract IAuthenticationRequestHandler createAuthenticationRequestHandler();

    public abstract Set<String> listAllAccessGroups() throws Exception;

    /**
     * @return a new request handler that knows this handler
     */
    public IAuthenticationRequestHandler getAuthenticationRequestHandler() {
        IAuthenticationRequestHandler requestHandler = createAuthenticationRequestHandler();
        requestHandler.init(this);
        return requestHandler;
    }

    /**
     * @param defaultEmailDomain
     *            the domain of the address that a user whose mail is unknown gets, or null
     */
    public void setDefaultEmailDomain(String defaultEmailDomain) {
        _defaultEmailDomain = defaultEmailDomain;
    }

    public String getDefaultEmailDomain() {
        return _defaultEmailDomain;
    }
}
