package net.ralrolin.authentication.client;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ralrolin.authentication.IUser;

import org.apache.log4j.Logger;

/**
 * An authenticator implementation that delegates its methods to an arbitrary
 * number of other authenticators. At most one of those authenticators is the
 * active one, to which this registry delegates its methods calls. The method
 * {@link #setActiveAuthenticator(String)} can be used to change the active
 * authenticator.
 * <p/>
 * If a {@link #setDefaultAuthenticator default authenticator} is set, all login
 * attempts are first authenticated with the default authenticator before being
 * authenticated with the active authenticator. Listing all groups returns the
 * groups of the active authenticator or, if none is active, the groups of the
 * default authenticator.
 * 
 */
public class AuthenticatorRegistry extends AbstractAuthenticator implements IAuthenticatorRegistry {
	private static final Logger LOGGER = Logger.getLogger(AuthenticatorRegistry.class);
	
	private IAuthenticator _defaultAuthenticator;
	/**
	 * Searched by id. The default authenticator need not be in this list.
	 */
	private List<? extends IAuthenticator> _authenticators;
	private IAuthenticator _activeAuthenticator = null;
	private IUserDao _userDao;

	/**
	 * Initializes a newly created authenticator registry object.
	 * 
	 * @param userDao
	 *            stores users authenticated by the active authenticator
	 * @param defaultAuthenticator
	 *            the default authenticator
	 * @param authenticators
	 *            other authenticators who can be active
	 */
	public AuthenticatorRegistry(IUserDao userDao, IAuthenticator defaultAuthenticator,
			List<? extends IAuthenticator> authenticators) {
		_defaultAuthenticator = defaultAuthenticator;
		_authenticators = authenticators;
		_userDao = userDao;
	}

	/**
	 * Returns the active authenticator.
	 * 
	 * @return the active authenticator or {@code null} if
	 *         {@link #setActiveAuthenticator(IAuthenticator)} has not been
	 *         called yet with a value other than {@code null}.
	 */
	public IAuthenticator getActiveAuthenticator() {
		return _activeAuthenticator;
	}

	/**
	 * Authenticates against the default authenticator and, if unseccessfull,
	 * against the active authenticator.
	 * <p>
	 * {@inheritDoc}
	 */
	public IUser authenticateUserImpl(String userName, String userPassword)
		throws Exception {
		
		IUser user = null;
		
		if (_defaultAuthenticator != null) {
			// The default is tried first, and its result wins. Users it accepts are not passed to
			// the user DAO.
			user = _defaultAuthenticator.authenticateUser(userName, userPassword);
		}
		
		if (user == null && getActiveAuthenticator() != null) {
			user = getActiveAuthenticator().authenticateUser(userName,userPassword);
			if (user != null) {
				// Stored under the name as typed, not the name held in the returned user.
				_userDao.ensureUserIsInDb(userName);
			}
		}
			
		return user;
	}

	/**
	 * Lists all groups of the active authenticator or, if no authenticator is
	 * active, all groups of the default authenticator.
	 * <p>
	 * {@inheritDoc}
	 */
	protected Set<String> listAllAccessGroupsImpl()	throws Exception {
		if (getActiveAuthenticator() != null) {
			// Passes a null filter because the caller's filter is applied by listAllAccessGroups
			// of this registry.
			return getActiveAuthenticator().listAllAccessGroups(null);
		}
		if (_defaultAuthenticator != null) {
			return _defaultAuthenticator.listAllAccessGroups(null);
		}
		// Empty rather than null, so the filtering loop in the caller can iterate it.
		return new HashSet<String>(); 
	}

	/**
	 * Sets the active authenticator by its id.
	 * 
	 * @param id
	 *            the id of the new active authenticator
	 */
	public void setActiveAuthenticator(String id) {
		LOGGER.info("Setting active authenticator to '" + id + "'.");
		// A null id deactivates and disables the current authenticator.
		if (id == null) {
			setActiveAuthenticator((IAuthenticator) null);
			return;
		}
		for (IAuthenticator authenticator : _authenticators) {
			// Each registered authenticator must return a non-null id here, or this throws
			// NullPointerException.
			if (authenticator.getId().equals(id)) {
				setActiveAuthenticator(authenticator);
				return;
			}
		}

		// An unknown id leaves the current active authenticator unchanged.
		throw new IllegalArgumentException("No authenticator with id " + id
				+ " known.");
	}

	private void setActiveAuthenticator(IAuthenticator authenticator) {
		// Setting the same instance again does not toggle it. A cached authenticator therefore
		// keeps its cache instead of being rebuilt.
		if (authenticator != _activeAuthenticator) {
			if (_activeAuthenticator != null) {
				// The old one is disabled before the new one is enabled.
				_activeAuthenticator.setEnabled(false);
			}
			if (authenticator != null) {
				authenticator.setEnabled(true);
			}
			_activeAuthenticator = authenticator;
		}
	}

	/**
	 * Refreshes the active and the default authenticator.
	 * 
	 */
	public void refresh() {
		if (getActiveAuthenticator() != null) {
			getActiveAuthenticator().refresh();
		}
		if (_defaultAuthenticator != null) {
			_defaultAuthenticator.refresh();
		}
	}

	/**
	 * Sets the default authenticator or {@code null} to not use a default
	 * authenticator.
	 * 
	 * @param defaultAuthenticator
	 *            the default authenticator
	 */
	public void setDefaultAuthenticator(IAuthenticator defaultAuthenticator) {
		_defaultAuthenticator = defaultAuthenticator;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getId() {
		// The id follows the active authenticator, so it changes when another one becomes active.
		if (getActiveAuthenticator() != null) {
			return getActiveAuthenticator().getId();
		}
		if (_defaultAuthenticator != null) {
			return _defaultAuthenticator.getId();
		}
		return getClass().getName();		
	}

	public IUser authenticateUserByTokenImpl(String authenticationToken)
			throws Exception {
		// Asks the active authenticator or, if none is active, the default one, as hasCapability
		// does. With neither it returns null.
		if (getActiveAuthenticator() != null) {
			IUser user = getActiveAuthenticator().authenticateUserByToken(authenticationToken);
			if (user != null) {
				_userDao.ensureUserIsInDb(user.getUserName());
			}
			return user;
		}
		if (_defaultAuthenticator != null) {
			return _defaultAuthenticator.authenticateUserByToken(authenticationToken);
		}
		return null;
	}

	/**
	 * {@inheritDoc} Asks the active authenticator or, if none is active, the
	 * default authenticator.
	 */
	public boolean hasCapability(AuthCapability capability) {
		if (getActiveAuthenticator() != null) {
			return getActiveAuthenticator().hasCapability(capability);
		}
		if (_defaultAuthenticator != null) {
			return _defaultAuthenticator.hasCapability(capability);
		}
		return false;
	}

	/**
	 * {@inheritDoc} Asks the active authenticator or, if none is active, the
	 * default authenticator for the active groups.
	 */
	public Set<String> getActiveGroups() {
		IAuthenticator authenticator = getActiveAuthenticator();
		if (authenticator == null) {
			authenticator = _defaultAuthenticator;
		}
		return authenticator != null ? authenticator.getActiveGroups() : null;
	}

	/**
	 * {@inheritDoc} Passes the active groups to all registered authenticators
	 * and to the default authenticator.
	 */
	public void setActiveGroups(Set<String> activeGroups) {
		// The registry's own active-group field is never set, so its inherited filtering passes
		// groups through. Filtering happens in each inner authenticator instead.
		for (IAuthenticator authenticator : _authenticators) {
			authenticator.setActiveGroups(activeGroups);
		}
		if (_defaultAuthenticator != null) {
			_defaultAuthenticator.setActiveGroups(activeGroups);
		}
	}
	
	/**
	 * Does nothing.
	 */
	public void setEnabled(boolean enabled) {
		// Enablement of inner authenticators is handled only by setActiveAuthenticator.
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	public IAuthenticator getAuthenticator(String id) {
		if (id == null) {
			// A null id means the default authenticator.
			return _defaultAuthenticator;
		}
		for (IAuthenticator authenticator : _authenticators) {
			if (id.equals(authenticator.getId())) {
				return authenticator;
			}
		}
		return null;
 	}
}
