package net.ralrolin.authentication.client.cache;

import java.util.Set;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.client.AbstractAuthenticator;
import net.ralrolin.authentication.client.AuthCapability;
import net.ralrolin.authentication.client.IAuthenticator;

import org.apache.log4j.Logger;

/**
 * A decorator for authenticators that caches query results. It delegates all
 * authentication requests to an inner authenticator but performs per
 * configuration interval listing of access groups by himself. These lists are
 * returned instead of redoing listing in a inner authenticator.
 * 
 */
public class CachedAuthenticator extends AbstractAuthenticator {

	private static final Logger LOGGER = Logger.getLogger(CachedAuthenticator.class);
		
	private IAuthenticator _authenticator;
	private GroupCache _groupCache;
	/**
	 * A non-null timer is the enabled flag. The group cache is set and cleared together with it.
	 */
	private Timer _timer;
	private long _updatePeriod;
	/**
	 * Reentrant because setEnabled calls isEnabled, and clearAndRefreshCache calls setEnabled,
	 * while holding this lock.
	 */
	private volatile Lock _enablementLock = new ReentrantLock();

	/**
	 * Creates a new cached authentication provider.
	 * 
	 * @param authenticator
	 *            the inner authenticator
	 * @param updatePeriod
	 *            how long between updates of the cache
	 */
	public CachedAuthenticator(IAuthenticator authenticator, long updatePeriod) {
		_authenticator = authenticator;
		_updatePeriod = updatePeriod;		
	}

	/**
	 * Authenticates a user with the inner authenticator.
	 * <p>
	 * {@inheritDoc}
	 */
	public IUser authenticateUserImpl(String userName, String userPassword)
			throws Exception {
		// Fails with IllegalStateException while disabled, even though login itself does not use
		// the cache.
		sanityCheck();
		return _authenticator.authenticateUser(userName, userPassword);
	}

	public IUser authenticateUserByTokenImpl(String authenticationToken)
			throws Exception {
		sanityCheck();
		return _authenticator
				.authenticateUserByToken(authenticationToken);
	}

	public String getId() {
		return _authenticator.getId();
	}

	public boolean hasCapability(AuthCapability capability) {
		sanityCheck();
		return _authenticator.hasCapability(capability);
	}

	/**
	 * Lists access groups from the cache. If the cache fails, it is cleared
	 * and refreshed, and the groups are read from the cache again.
	 * <p>
	 * {@inheritDoc}
	 */
	protected Set<String> listAllAccessGroupsImpl() throws Exception {
		sanityCheck();
		try {
			LOGGER.debug("Authenticator '" + getId() + "': Returning access groups from cache.");
			// Blocks until the first update of the cache has finished.
			return getGroupCache().getAccessGroups();
		} catch (Exception e) {
			LOGGER.info("Authenticator '" + getId() + "' was not initialized yet. Trying to initialize now.");
			// Builds a new cache and waits for its first run. If that run fails too, its exception
			// is thrown.
			clearAndRefreshCache();
			return getGroupCache().getAccessGroups();			
		}
	}

	/**
	 * Refreshes the inner authenticator.
	 * <p>
	 * {@inheritDoc}
	 */
	public void refresh() {
		// Only the inner authenticator is refreshed. The cache updates on its own timer.
		_authenticator.refresh();
	}

	/**
	 * Clears the cached access groups and initiates a refresh. This operation
	 * is necessary if the authenticator has been changed in an external way.
	 * Does nothing if the authenticator is disabled.
	 * 
	 */
	public void clearAndRefreshCache() {
		_enablementLock.lock();
		try {
			if (isEnabled()) {
				// Off then on drops the old groups and starts a fresh cache and timer.
				setEnabled(false);
				setEnabled(true);
			}
		} finally {
			_enablementLock.unlock();
		}
	}

	private void sanityCheck() {
		if (_groupCache == null) {
			throw new IllegalStateException("The authenticator is disabled.");
		}
	}
	
	/**
	 * Reads the group cache under the lock, since another thread may disable the authenticator.
	 */
	private GroupCache getGroupCache() {
		_enablementLock.lock();
		try {
			sanityCheck();
			return _groupCache;
		} finally {
			_enablementLock.unlock();
		}
	}

	private boolean isEnabled() {
		_enablementLock.lock();
		try {
			return _timer != null;
		} finally {
			_enablementLock.unlock();
		}
	}

	/**
	 * Enables or disables the authenticator. Enabling starts periodic updates
	 * of the group cache, disabling stops them and drops the cache.
	 * 
	 * @param enable
	 *            {@code true} to enable the authenticator, {@code false} to disable it
	 * @see #isEnabled()
	 */
	public void setEnabled(boolean enable) {
		_enablementLock.lock();
		try {
			if (isEnabled() && !enable) {
				LOGGER.info("Disabled group cache for authenticator '" + _authenticator.getId() + "'.");
				_timer.cancel();
				_timer = null;
				_groupCache = null;
			}
			if (!isEnabled() && enable) {
				LOGGER.info("Enabled group cache for authenticator '" + _authenticator.getId() + "'.");
				// Daemon thread, so it does not keep the JVM alive.
				_timer = new Timer(true);
				_groupCache = new GroupCache(_authenticator);
				// Delay 0 runs the first update at once. The update period must be positive, or
				// schedule throws IllegalArgumentException.
				_timer.schedule(_groupCache, 0, _updatePeriod);
			}
		} finally {
			_enablementLock.unlock();
		}
	}
	
	public IAuthenticator getAuthenticator() {
		return _authenticator;
	}

	/**
	 * Calls same methos on inner authenticator.
	 */
	public void setActiveGroups(Set<String> activeGroups) {
		_authenticator.setActiveGroups(activeGroups);
	}

	/**
	 * Calls same method on inner authenticator.
	 */
	public Set<String> getActiveGroups() {
		return _authenticator.getActiveGroups();
	}
}
