package net.ralrolin.authentication.client;

/**
 * The registry calls this on every successful active-authenticator login, so repeated calls for
 * the same name must be harmless.
 */
public interface IUserDao {
	/**
	 * Makes sure the given <code>userName</code> is registered at the data store.
	 * 
	 * @param userName
	 *            the name of the user
	 */
	public void ensureUserIsInDb(String userName);

}
