package net.ralrolin.authentication.client;

/**
 * An authenticator registry manages multiple authenticators and is itself an
 * authenticator. The methods that are inherited from
 * {@link IAuthenticator} typically delegate their methods to a particular
 * {@link #getActiveAuthenticator() active authenticator}.
 * 
 */
public interface IAuthenticatorRegistry extends IAuthenticator {

	/**
	 * Returns the active authenticator.
	 * 
	 * @return the active authenticator
	 */
	IAuthenticator getActiveAuthenticator();

	/**
	 * Sets the active authenticator.
	 * 
	 * @param id
	 *            the id of the new active authenticator
	 */
	void setActiveAuthenticator(String id);

	/**
	 * Sets the default authenticator or {@code null} to not use a default
	 * authenticator. The default authenticator is the authenticator used for
	 * authentication in addition to the active authenticator.
	 * 
	 * @param defaultAuthenticator
	 *            the default authenticator
	 */
	void setDefaultAuthenticator(IAuthenticator defaultAuthenticator);
	
	/**
	 * Gets the authenticator registered with authenticator registry with <code>id</code>.
	 * Value of <code>null</code> indicates the default authenticator.
	 * 
	 * @param id authenticator id
	 * @return <code>IAuthenticator</code>
	 */
	IAuthenticator getAuthenticator(String id);
}
