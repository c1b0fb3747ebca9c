/*
 * Keeps the latest access groups listed by an authenticator and updates them each time the timer
 * runs this task. Each run stores either the new groups or the exception it caught, and in both
 * cases wakes threads blocked in waitUntilInitialized. getAccessGroups blocks until the first run
 * has finished, then returns the groups or rethrows the stored exception. The lock and condition
 * are shared by the timer thread and the reading threads.
 */
package net.ralrolin.authentication.client.cache;

import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.ralrolin.authentication.client.IAuthenticator;

import org.apache.log4j.Logger;

/**
 * Timer task which updates the list of all access groups by querying a
 * {@link IAuthenticator}. Note that initialization of this cache waits for
 * the first update, successful or not.
 * 
 */
public class GroupCache extends TimerTask {
	private static final Logger LOGGER = Logger.getLogger(GroupCache.class);
	private volatile Lock _lock = new ReentrantLock();
	private volatile Condition _initialized = _lock.newCondition();
	private volatile Set<String> _accessGroups;
	private volatile Exception _exception;
	private IAuthenticator _authenticator;

	public GroupCache(IAuthenticator authenticator) {
		_authenticator = authenticator;
	}

	public void run() {
		try {
			LOGGER.info("Refreshing group cache of authenticator '" + _authenticator.getId() + "'.");
			// The query runs before the lock is taken, so the lock is held only while the result
			// is stored and waiters are signalled.
			Set<String> accessGroups = _authenticator.listAllAccessGroups(null);
			_lock.lock();
			try {
				_accessGroups = accessGroups;
				_initialized.signalAll();
			} finally {
				_lock.unlock();
			}
			_exception = null;
		} catch (Exception e) {
			LOGGER.warn("Group cache of authenticator '" + _authenticator.getId() + "' could not be refreshed.", e);
			_lock.lock();
			try {
				_exception = e;
				_initialized.signalAll();
			} finally {
				_lock.unlock();
			}
		}
	}

	public void waitUntilInitialized() {
		_lock.lock();
		try {
			if (!isInitialized()) {
				LOGGER.info("Wait until the group cache of authenticator '" + _authenticator.getId()
						+ "' is initialized.");
				// Loops instead of waiting once, because await can return without a signal.
				while (!isInitialized()) {
					_initialized.await();
				}
				LOGGER.info("Group cache of authenticator '" + _authenticator.getId() + "' now is initialized.");
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the exception, so callers can still see
			// the interrupt.
			Thread.currentThread().interrupt();
			throw new RuntimeException("Failed to initialize cache.", e);
		} finally {
			_lock.unlock();
		}
	}

	private boolean isInitialized() {
		return _accessGroups != null || _exception != null;
	}

	public Set<String> getAccessGroups() throws Exception {
		waitUntilInitialized();
		// Groups take precedence over the exception, so after one successful run a later failed
		// run still returns the earlier groups.
		if (_accessGroups != null) {
			return _accessGroups;
		} else {
			throw _exception;
		}
	}
}
