package net.ralrolin.authentication.client;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.ralrolin.authentication.IUser;
import net.ralrolin.utils.IncludeExcludeFilter;

import org.apache.log4j.Logger;

/**
 * Abstract implementation of {@link IAuthenticator}. Used to implement
 * behaviors that are shared by different types of authenticators.
 */
public abstract class AbstractAuthenticator implements IAuthenticator {
	private static final Logger LOGGER = Logger.getLogger(AbstractAuthenticator.class);
	
	/**
	 * Null means the feature is unused, and users keep all their groups.
	 */
	private Set<String> _activeGroups;

	/**
	 * Lists all access groups that are not hidden by the {@code filter}.
	 * 
	 * @param filter
	 *            filter for hiding access groups by name
	 * @return a set of strings with all access groups that are possibly visible
	 */
	public Set<String> listAllAccessGroups(IncludeExcludeFilter filter)
			throws Exception {
		LOGGER.debug("Listing all access groups using filter=" + filter);
		Set<String> groups = listAllAccessGroupsImpl();
		// Keeps the order in which the implementation's set yields the groups.
		Set<String> filteredGroups = new LinkedHashSet<String>();
		for (String group : groups) {
			// A null filter hides nothing.
			if (filter != null && !filter.shouldBeIncluded(group)) {
				continue;
			}
			filteredGroups.add(group);
		}
		return filteredGroups;
	}

	/**
	 * Authenticates a user against this {@link IAuthenticator}, using a user
	 * name and a password.
	 * 
	 * @param userName
	 *            the name of the user that service asks to authenticate
	 * @param userPassword
	 *            the password received from the service provided by the user to
	 *            authenticate
	 * @return an {@link IUser} object in case the user credential is valid,
	 *         otherwise {@code null}
	 */
	public final IUser authenticateUser(String userName, String userPassword) throws Exception {
		// Active-group filtering runs here, after the subclass hook, so no implementation can skip
		// it. The method is final for the same reason.
		IUser user = authenticateUserImpl(userName, userPassword);
		if (user == null) {
			return null;
		}
		user.setAccessGroups(keepActiveGroups(user.getAccessGroups()));
		return user;
	}

	/**
	 * Authenticates a user against this {@link IAuthenticator} using an
	 * authentication token.
	 * 
	 * @param authenticationToken
	 *            the token to authentication assumed to be send to service by a
	 *            user
	 * @return an {@link IUser} object in case a valid authenticationToken has
	 *         been suscessfully mapped to an user, otherwise {@code null}
	 * @throws UnsupportedOperationException
	 *             if the authenticator does not support token based
	 *             authentication
	 * @throws Exception
	 *             if the authenticator encounters an unexpected error
	 */
	public final IUser authenticateUserByToken(String authenticationToken)
			throws Exception, UnsupportedOperationException {
		// Same filtering as for password login, applied after the subclass hook.
		IUser user = authenticateUserByTokenImpl(authenticationToken);
		if (user == null) {
			return user;
		}
		user.setAccessGroups(keepActiveGroups(user.getAccessGroups()));
		return user;
	}

	/**
	 * Same as {@link #authenticateUser(String, String)}.
	 */
	abstract public IUser authenticateUserImpl(String userName, String userPassword) throws Exception;

	/**
	 * Same as {@link #authenticateUserByToken(String)}.
	 */
	abstract public IUser authenticateUserByTokenImpl(String authenticationToken) throws Exception;

	/**
     * Sets the "active" access groups of this authenticator.
     *  
     * @param activeGroups
     *          the set of active groups
     */
    public void setActiveGroups(Set<String> activeGroups) {
    	LOGGER.info("Setting active groups for authenticator '" + getId() + "' to " + activeGroups);
    	
    	// The set is stored as given, not copied, so later changes by the caller affect filtering.
    	_activeGroups = activeGroups;
    }

    /**
	 * Gets the "active" access groups. Groups of an authenticated user that
	 * are not active are removed from the user.
	 * <p>
	 * Note: If this feature is not used, {@code null} is returned.
	 * 
	 * @return the "active" access groups
	 */
    public Set<String> getActiveGroups() {
    	return _activeGroups;
    }
    
	/**
	 * Keeps only active groups and returns them.
	 * If no active groups are set, the given set is returned unchanged.
	 * "__ralrolinAclNone" is always kept if it is contained in the given set.
	 * 
	 * @param accessGroups all the access set from authenticator
	 * @return the set of remaining active groups
	 */
	private Set<String> keepActiveGroups(Set<String> accessGroups) {
		// A user without groups stays without groups.
		if (accessGroups == null) {
			return null;
		}
		Set<String> activeGroups = _activeGroups;
		// no active groups set: keep all groups
		if (activeGroups == null) {
			return accessGroups;
		}
		
		LOGGER.debug("keep active groups of " + accessGroups);		
		// Works on a copy because retainAll changes its receiver, and the user's own set must stay
		// intact. For example, user {a, b, __ralrolinAclNone} with active {a} gives {a,
		// __ralrolinAclNone}. The result is a HashSet, so the original order is lost.
		Set<String> newSet = new HashSet<String>(accessGroups);
		// keep only active groups
		newSet.retainAll(activeGroups);
		
		// always keep "__ralrolinAclNone"
		if (accessGroups.contains("__ralrolinAclNone")) {
			newSet.add("__ralrolinAclNone");
		}
		
		LOGGER.debug("remaining active groups are " + newSet);	
		return newSet;
	}

	/**
	 * Same as {@link IAuthenticator#refresh()}.
	 */
	public void refresh() {
	}

	/**
	 * Same as {@link #listAllAccessGroups(IncludeExcludeFilter)}.
	 */
	abstract protected Set<String> listAllAccessGroupsImpl() throws Exception;
}
