/*
 * Tests AuthenticatorRegistry, CachedAuthenticator and AuthenticatorRefreshTimerTask against a
 * fresh in-memory LDAP server for each test, so groups added by one test never reach another. A
 * registry is built from a user DAO, a default authenticator and the authenticators that can be
 * made active. The tests check which authenticator answers, which logins reach the DAO, how active
 * groups spread, and that caches see directory changes only after a refresh.
 */
package net.ralrolin.authentication.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.client.cache.CachedAuthenticator;
import net.ralrolin.authentication.client.kas.KasAuthenticator;
import net.ralrolin.authentication.client.ldap.LdapAuthenticator;
import net.ralrolin.authentication.client.ldap.LdapService;
import net.ralrolin.authentication.client.ldap.LdapTestServer;
import net.ralrolin.authentication.impl.User;
import net.ralrolin.utils.IncludeExcludeFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class AuthenticatorRegistryTest {
	/**
	 * Added by addGroup; tests detect a refresh by this name showing up in a listing.
	 */
	private static final String NEW_GROUP = "cn=newcomers,ou=groups,dc=example,dc=com";
	private InMemoryDirectoryServer _server;
	private LdapAuthenticator _ldap;

	/**
	 * The default authenticator of a registry: knows the user "root" and one group.
	 */
	private static class RootAuthenticator extends AbstractAuthenticator {
		public IUser authenticateUserImpl(String userName, String userPassword) {
			if (!"root".equals(userName)) {
				return null;
			}
			User user = new User();
			user.setUserName(userName);
			// "__ralrolinAclNone" is not among the groups listAllAccessGroupsImpl returns; the
			// active-groups test expects it to survive the filtering anyway.
			user.addAccessGroups(Arrays.asList("cn=root", "__ralrolinAclNone"));
			return user;
		}

		/**
		 * Any token login through this authenticator throws.
		 */
		public IUser authenticateUserByTokenImpl(String authenticationToken) {
			throw new UnsupportedOperationException();
		}

		protected Set<String> listAllAccessGroupsImpl() {
			return new HashSet<String>(Arrays.asList("cn=root"));
		}

		public String getId() {
			return "root";
		}

		public boolean hasCapability(AuthCapability capability) {
			return false;
		}

		public void setEnabled(boolean enabled) {
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; configuration reads the real port back from
		// the server.
		_server = LdapTestServer.start(0);
		_ldap = new LdapAuthenticator(new LdapService());
		_ldap.setLdapConfiguration(LdapTestServer.configuration(_server));
	}

	@After
	public void stopServer() {
		_server.shutDown(true);
	}

	private void addGroup() throws Exception {
		_server.add("dn: " + NEW_GROUP, "objectClass: groupOfNames", "cn: newcomers");
	}

	@Test
	public void registryTriesTheDefaultThenTheActiveAndTellsTheUserDao() throws Exception {
		final List<String> stored = new ArrayList<String>();
		IUserDao userDao = new IUserDao() {
			public void ensureUserIsInDb(String userName) {
				stored.add(userName);
			}
		};
		CachedAuthenticator cached = new CachedAuthenticator(_ldap, 60000);
		AuthenticatorRegistry registry = new AuthenticatorRegistry(userDao, new RootAuthenticator(),
				Arrays.asList(cached, new KasAuthenticator()));

		// With no active authenticator set, only the default answers: root logs in, alice gets
		// null, and the group list is root's alone.
		assertEquals("root", registry.authenticateUser("root", "x").getUserName());
		assertNull(registry.authenticateUser("alice", "alice123"));
		assertEquals(Collections.singleton("cn=root"), registry.listAllAccessGroups(null));

		// Selected by the id "ldap", yet the registry hands back the cached wrapper.
		registry.setActiveAuthenticator("ldap");
		assertSame(cached, registry.getActiveAuthenticator());
		assertEquals("alice", registry.authenticateUser("alice", "alice123").getUserName());
		// Root still logs in through the default. The DAO list holds only alice, so neither root's
		// logins nor the earlier failed alice login were stored.
		assertEquals("root", registry.authenticateUser("root", "x").getUserName());
		assertEquals(Arrays.asList("alice"), stored);
		assertTrue(registry.listAllAccessGroups(null).contains("cn=admins,ou=groups,dc=example,dc=com"));
		IncludeExcludeFilter filter = new IncludeExcludeFilter("group");
		// Patterns must match the whole name, hence the trailing ".*".
		filter.setIncludePatterns("cn=staff.*");
		assertEquals(Collections.singleton("cn=staff,ou=groups,dc=example,dc=com"),
				registry.listAllAccessGroups(filter));

		// switching disables the cached authenticator
		registry.setActiveAuthenticator("kas");
		try {
			cached.listAllAccessGroups(null);
			fail("a disabled cached authenticator must refuse");
		} catch (IllegalStateException e) {
			// expected
		}
		try {
			// An unknown id throws, and getId still gives "kas", so a failed switch keeps the
			// current active authenticator.
			registry.setActiveAuthenticator("unknown");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("kas", registry.getId());
		}
	}

	@Test
	public void activeGroupsReachEveryAuthenticatorAndKeepAclNone() throws Exception {
		// The user DAO may be null here.
		AuthenticatorRegistry registry = new AuthenticatorRegistry(null, new RootAuthenticator(),
				Arrays.asList(_ldap));
		// Active groups remove cn=root from root's groups but keep __ralrolinAclNone, although it
		// is not active.
		registry.setActiveGroups(new HashSet<String>(Arrays.asList("cn=admins,ou=groups,dc=example,dc=com")));
		assertEquals(new HashSet<String>(Arrays.asList("__ralrolinAclNone")),
				registry.authenticateUser("root", "x").getAccessGroups());
		assertEquals(registry.getActiveGroups(), _ldap.getActiveGroups());
	}

	@Test
	public void groupCacheServesCachedGroupsUntilClearedAndRefreshed() throws Exception {
		// Built outside a registry, so it must be enabled by hand; a disabled one throws
		// IllegalStateException.
		CachedAuthenticator cached = new CachedAuthenticator(_ldap, 60000);
		cached.setEnabled(true);
		// The sample data holds five groups.
		assertEquals(5, cached.listAllAccessGroups(null).size());

		addGroup();
		// Still five: the new group is hidden by the cache.
		assertEquals(5, cached.listAllAccessGroups(null).size());
		// the inner service caches too: refresh it, then rebuild the group cache
		cached.refresh();
		cached.clearAndRefreshCache();
		assertTrue(cached.listAllAccessGroups(null).contains(NEW_GROUP));
	}

	@Test
	public void timerTaskRefreshesTheAuthenticator() throws Exception {
		assertEquals(5, _ldap.listAllAccessGroups(null).size());
		addGroup();
		assertEquals(5, _ldap.listAllAccessGroups(null).size());

		Timer timer = new Timer(true);
		// A delay of 0 runs the task at once; within the ten-second wait only that first run
		// matters.
		timer.schedule(new AuthenticatorRefreshTimerTask(_ldap), 0, 60000);
		long end = System.currentTimeMillis() + 10000;
		// The task runs on the timer's thread, so the test polls every 50 ms until the group shows
		// or ten seconds pass.
		while (!_ldap.listAllAccessGroups(null).contains(NEW_GROUP) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		timer.cancel();
		assertTrue(_ldap.listAllAccessGroups(null).contains(NEW_GROUP));
	}
}
