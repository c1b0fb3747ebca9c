package net.ralrolin.authentication.client;

import java.util.Set;

import net.ralrolin.authentication.IUser;
import net.ralrolin.utils.IncludeExcludeFilter;

/**
 * Interface for authentication modules.
 *
 */
public interface IAuthenticator {
	/**
	 * Authenticates user based on an authentication token.
	 * 
	 * @param authenticationToken
	 *            the authentication token
	 * @return an {@link IUser} object or {@code null}
	 * @throws UnsupportedOperationException
	 *             if the authenticator does not support token based
	 *             authentication
	 * @throws Exception - if the authentication fails with an error
	 */
	public IUser authenticateUserByToken(String authenticationToken) throws Exception, UnsupportedOperationException;

	/**
	 * Attempt to authenticate user based on a user name and password.
	 *
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @return an {@link IUser} object in case the user credential is valid, otherwise
	 *         {@code null}
	 */
	public IUser authenticateUser(String userName, String password) throws Exception;

	/**
	 * Lists all access groups provided by this authentication provider.
	 *
	 * @param filter
	 *            filter for hiding access groups by name
	 * @return a set of strings with all access groups that are possibly visible
	 */
	public Set<String> listAllAccessGroups(IncludeExcludeFilter filter) throws Exception;
	
	/**
	 * The id that identifies the authenticator.
	 * 
	 * @return the id
	 */
	public String getId();
	
	/**
	 * Check if this authenticator is capable of acting on a particular
	 * functional area.
	 * 
	 * @return true if so
	 */
	public boolean hasCapability(AuthCapability capability);
	
	/**
	 * Enables or disables the authenticator. An authenticator that is disabled, does not
	 * function properly.
	 * 
	 * @param enabled
	 *            {@code true} to enable the authenticator, {@code false} to disable it
	 */
	public void setEnabled(boolean enabled);	

	/**
	 * Refreshes this authenticator. The refresh is typically performed
	 * periodically. This method is optional and can be used to perform certain
	 * tasks before authenticating users. E.g. it can be used to refresh the
	 * list of all groups offered by this authentication provider.
	 */
	public void refresh();
	
	/**
     * Sets the "active" access groups.
     *  
     * @param activeGroups
     *          the set of active groups
     */
	public void setActiveGroups(Set<String> activeGroups);
	
	/**
	 * Gets the "active" access groups. Groups of an authenticated user that
	 * are not active are removed from the user.
	 * <p>
	 * Note: If this feature is not used, {@code null} is returned.
	 * 
	 * @return the "active" access groups
	 */
	public Set<String> getActiveGroups();

}
