/*
 * Tests LdapAuthenticator and LdapService against one in-memory LDAP server, shared by the whole
 * class and loaded with the sample data. Each test starts from LdapTestServer.configuration and
 * edits it before use, for multiple OUs, page size, active groups or test credentials. The server
 * is shared, so no test here changes the directory.
 */
package net.ralrolin.authentication.client.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.UserRole;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPException;

public class LdapAuthenticatorTest {
	/**
	 * Suffix of each group DN; groups("staff") gives "cn=staff,ou=groups,dc=example,dc=com".
	 */
	private static final String GROUPS = ",ou=groups,dc=example,dc=com";
	private static InMemoryDirectoryServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = LdapTestServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		_server.shutDown(true);
	}

	private static LdapAuthenticator createAuthenticator(LdapConfiguration configuration) {
		LdapAuthenticator authenticator = new LdapAuthenticator(new LdapService());
		authenticator.setLdapConfiguration(configuration);
		return authenticator;
	}

	/**
	 * A HashSet, since the asserts compare sets and order plays no part.
	 */
	private static Set<String> groups(String... names) {
		Set<String> groups = new HashSet<String>();
		for (String name : names) {
			groups.add("cn=" + name + GROUPS);
		}
		return groups;
	}

	@Test
	public void loginGivesNameMailRoleAndStaticAndDynamicGroups() throws Exception {
		LdapAuthenticator authenticator = createAuthenticator(LdapTestServer.configuration(_server));

		IUser alice = authenticator.authenticateUser("alice", "alice123");
		assertEquals("alice", alice.getUserName());
		assertEquals("alice@example.com", alice.getEmail());
		// Roles come as role ids; alice has only NORMAL's id.
		assertEquals(Arrays.asList(UserRole.NORMAL.getId()), alice.getRoles());
		assertEquals(groups("admins", "developers", "mailusers"), alice.getAccessGroups());

		// carol has no mail: a posix group by memberUid, but not the dynamic group (mail=*)
		IUser carol = authenticator.authenticateUser("carol", "carol123");
		// "unknown" is the email of a user without a mail attribute.
		assertEquals("unknown", carol.getEmail());
		assertEquals(groups("staff"), carol.getAccessGroups());

		// A wrong password gives null, not an exception.
		assertNull(authenticator.authenticateUser("alice", "wrong"));
	}

	@Test
	public void loginWithMultipleOusTakesTheOuFromTheLogin() throws Exception {
		LdapConfiguration configuration = LdapTestServer.configuration(_server);
		configuration.setRootContext("dc=example,dc=com");
		// With multiple OUs the login is written as ou\name, and the OU names the branch under the
		// root context.
		configuration.setMultipleOUs(true);
		LdapService service = new LdapService();
		LdapAuthenticator authenticator = new LdapAuthenticator(service);
		authenticator.setLdapConfiguration(configuration);

		IUser bob = authenticator.authenticateUser("people\\bob", "bob123");
		assertEquals("bob@example.com", bob.getEmail());
		assertTrue(bob.getAccessGroups().contains("cn=developers" + GROUPS));
		// each login builds a provider, but all share one populator
		AuthoritiesGroupPopulator populator = service._authoritiesPopulator;
		assertTrue(authenticator.authenticateUser("people\\alice", "alice123").getAccessGroups()
				.contains("cn=admins" + GROUPS));
		assertSame(populator, service._authoritiesPopulator);
		try {
			// Without an OU the login throws OuRequiredException instead of returning null.
			authenticator.authenticateUser("bob", "bob123");
			fail("a login without OU must be refused");
		} catch (OuRequiredException e) {
			// expected
		}
	}

	@Test
	public void listsAllGroupsWithAndWithoutPaging() throws Exception {
		// Set equality ignores order. The testers group sits a level deeper, under ou=teams, yet
		// must still be listed.
		Set<String> expected = new LinkedHashSet<String>(Arrays.asList("cn=admins" + GROUPS,
				"cn=developers" + GROUPS, "cn=mailusers" + GROUPS, "cn=staff" + GROUPS,
				"cn=testers,ou=teams" + GROUPS));
		LdapConfiguration configuration = LdapTestServer.configuration(_server);
		assertEquals(expected, createAuthenticator(configuration).listAllAccessGroups(null));

		configuration = LdapTestServer.configuration(_server);
		// A page size of 2 splits the five groups over three pages; the result must not change.
		configuration.setPageSize(2);
		assertEquals(expected, createAuthenticator(configuration).listAllAccessGroups(null));
	}

	@Test
	public void activeGroupsLimitTheUsersGroups() throws Exception {
		LdapAuthenticator authenticator = createAuthenticator(LdapTestServer.configuration(_server));
		// Active groups intersect the user's groups: alice's admins, developers and mailusers,
		// against developers and staff, leave developers.
		authenticator.setActiveGroups(new HashSet<String>(groups("developers", "staff")));
		assertEquals(groups("developers"), authenticator.authenticateUser("alice", "alice123").getAccessGroups());

		// only active dynamic groups are checked, so mailusers comes back once it is active
		authenticator.setActiveGroups(new HashSet<String>(groups("mailusers")));
		assertEquals(groups("mailusers"), authenticator.authenticateUser("bob", "bob123").getAccessGroups());
	}

	@Test
	public void testUserCheckPassesForAGoodUserAndThrowsForABadOne() {
		LdapConfiguration configuration = LdapTestServer.configuration(_server);
		// A good test user returns quietly; a wrong password must throw some RuntimeException.
		configuration.setTestUsername("bob");
		configuration.setTestPassword("bob123");
		new LdapService().authenticateTestUser(configuration);

		configuration.setTestPassword("wrong");
		try {
			new LdapService().authenticateTestUser(configuration);
			fail("a wrong test password must throw");
		} catch (RuntimeException e) {
			// expected
		}
	}

	@Test
	public void mainChecksTheShippedSetup() throws Exception {
		// The shipped properties point at the README's server port; start one there.
		java.util.Properties properties = new java.util.Properties();
		properties.load(LdapService.class.getResourceAsStream("/ralrolin-test.ldap.properties"));
		InMemoryDirectoryServer server = null;
		try {
			// An LDAPException means the port is already in use, and the test goes on against the
			// server running there.
			server = LdapTestServer.start(Integer.parseInt(properties.getProperty("port")));
		} catch (LDAPException e) {
			// the port is taken: the README's server is running there with the same data
		}
		try {
			// Passes if main returns without throwing.
			LdapService.main(new String[] { "carol", "carol123" });
		} finally {
			// Only a server started by this test is shut down.
			if (server != null) {
				server.shutDown(true);
			}
		}
	}

	@Test
	public void unconfiguredAuthenticatorRefusesToWork() throws Exception {
		try {
			// No configuration was set, so the call must throw IllegalStateException with this
			// exact message.
			new LdapAuthenticator(new LdapService()).authenticateUser("alice", "alice123");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("LdapAuthenticator not yet configured.", e.getMessage());
		}
	}
}
