/*
 * Tests LdapSsoAuthenticator against an in-memory LDAP server shared by the whole class. Users are
 * looked up by name alone, with a null password, and take their email and groups from the
 * directory. An unknown name still yields a user, with the email "unknown" and no groups, rather
 * than null.
 */
package net.ralrolin.authentication.client.ldapsso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.client.ldap.LdapConfiguration;
import net.ralrolin.authentication.client.ldap.LdapTestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class LdapSsoAuthenticatorTest {
	private static InMemoryDirectoryServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = LdapTestServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		_server.shutDown(true);
	}

	@Test
	public void singleSignOnGivesUserAndGroupsFromTheNameAlone() throws Exception {
		LdapSsoAuthenticator authenticator = new LdapSsoAuthenticator(new LdapSsoService());
		authenticator.setLdapConfiguration(LdapTestServer.configuration(_server));

		// The password is null; the name alone must be enough.
		IUser alice = authenticator.authenticateUser("alice", null);
		assertEquals("alice@example.com", alice.getEmail());
		assertTrue(alice.getAccessGroups().contains("cn=admins,ou=groups,dc=example,dc=com"));

		// the next user on the same thread gets its own attributes, not the last user's
		IUser bob = authenticator.authenticateUser("bob", null);
		assertEquals("bob@example.com", bob.getEmail());

		IUser unknown = authenticator.authenticateUser("nobody", null);
		assertEquals("unknown", unknown.getEmail());
		assertTrue(unknown.getAccessGroups().isEmpty());
	}

	@Test
	public void withMultipleOusTheOuComesFromTheLogin() throws Exception {
		LdapConfiguration configuration = LdapTestServer.configuration(_server);
		configuration.setRootContext("dc=example,dc=com");
		configuration.setMultipleOUs(true);
		LdapSsoAuthenticator authenticator = new LdapSsoAuthenticator(new LdapSsoService());
		authenticator.setLdapConfiguration(configuration);

		// The Java string "people\\bob" is people\bob: the OU, a backslash, then the user name.
		IUser bob = authenticator.authenticateUser("people\\bob", null);
		assertEquals("bob@example.com", bob.getEmail());
		assertTrue(bob.getAccessGroups().contains("cn=developers,ou=groups,dc=example,dc=com"));
	}
}
