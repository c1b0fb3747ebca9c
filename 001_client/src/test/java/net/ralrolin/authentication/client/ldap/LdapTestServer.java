package net.ralrolin.authentication.client.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Starts the UnboundID in-memory LDAP server on a free loopback port with the sample data of
 * stubs/ldap, without a schema, as the README's command does.
 */
public class LdapTestServer {

	public static InMemoryDirectoryServer start(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=manager", "secret");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
				java.net.InetAddress.getLoopbackAddress(), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "../stubs/ldap/sample.ldif");
		server.startListening();
		return server;
	}

	/**
	 * Users under ou=people, groups under ou=groups, managed by cn=manager.
	 */
	public static LdapConfiguration configuration(InMemoryDirectoryServer server) {
		LdapConfiguration configuration = new LdapConfiguration("localhost", server.getListenPort(),
				"ou=people,dc=example,dc=com", "cn=manager", "secret", "simple", false, "uid={0}", "mail", false);
		configuration.setGroupBase("ou=groups,dc=example,dc=com");
		return configuration;
	}
}
