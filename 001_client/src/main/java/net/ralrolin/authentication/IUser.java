package net.ralrolin.authentication;

import java.util.Collection;
import java.util.Set;

/**
 * A user that an authenticator accepted: name, email, roles, access groups and, where the
 * authenticator gives one, an authentication token.
 */
public interface IUser {

	public String getUserName();

	public String getEmail();

	/**
	 * @return the ids of the user's {@link UserRole}s
	 */
	public Collection<Integer> getRoles();

	public String getAuthenticationToken();

	/**
	 * @return the user's own set of access groups, not a copy
	 */
	public Set<String> getAccessGroups();

	public void setAccessGroups(Set<String> accessGroups);
}
