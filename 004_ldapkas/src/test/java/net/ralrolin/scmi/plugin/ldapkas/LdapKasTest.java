/*
 * One in-memory directory server runs for the whole class. Each test builds a core configured with
 * two LDAP systems over it and loads the plug-in. It then puts the first authentication handler
 * behind an endpoint on a free loopback port and talks to it through a client. The two systems
 * differ in root context and group base, so the DN of a returned group shows which system
 * answered. The endpoint is kept in a field for the After method to stop, so every test calls
 * serve once.
 */
package net.ralrolin.scmi.plugin.ldapkas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.UserRole;
import net.ralrolin.authentication.client.AuthCapability;
import net.ralrolin.authentication.client.kas.KasAuthenticator;
import net.ralrolin.authentication.client.kas.KasConfiguration;
import net.ralrolin.authentication.client.kas.KasException;
import net.ralrolin.authentication.client.kas.KasProtocolException;
import net.ralrolin.authentication.client.ldap.LdapTestServer;
import net.ralrolin.scmi.PropertiesConfiguration;
import net.ralrolin.scmi.ScmiCore;
import net.ralrolin.scmi.authentication.AbstractAuthenticationHandler;
import net.ralrolin.scmi.authentication.KasEndpoint;
import net.ralrolin.scmi.plugin.PluginMetaData;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * KasAuthenticator against LdapKasHandler through the KAS endpoint, with the in-memory LDAP server.
 */
public class LdapKasTest {
    /**
     * Suffix of the group DNs under corp's group base; lab's base, ou=teams,ou=groups,..., ends in
     * the same suffix.
     */
    private static final String GROUPS = ",ou=groups,dc=example,dc=com";
    @ClassRule
    public static TemporaryFolder _folder = new TemporaryFolder();
    private static InMemoryDirectoryServer _ldap;
    private KasEndpoint _endpoint;

    @BeforeClass
    public static void startLdap() throws Exception {
        _ldap = LdapTestServer.start(0);
    }

    @AfterClass
    public static void stopLdap() {
        _ldap.shutDown(true);
    }

    @After
    public void stopEndpoint() {
        _endpoint.stop();
    }

    /**
     * Writes name.properties into the temporary folder and returns the path without the extension;
     * that path is what serve lists in ldap.systems.
     */
    private static File system(String name, int port, String rootContext, String groupBase) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("ldapHost", "localhost");
        properties.setProperty("ldapPort", String.valueOf(port));
        properties.setProperty("ldapRootContext", rootContext);
        properties.setProperty("ldapManagerDn", "cn=manager");
        properties.setProperty("ldapManagerPassword", "secret");
        properties.setProperty("ldapAuthenticationTypes", "simple");
        properties.setProperty("ldapUserNameFormat", "uid={0}");
        properties.setProperty("ldapGroupBase", groupBase);
        properties.setProperty("ldapMailAttributeName", "mail");
        File file = new File(_folder.getRoot(), name + ".properties");
        FileOutputStream out = new FileOutputStream(file);
        properties.store(out, null);
        out.close();
        return new File(_folder.getRoot(), name);
    }

    /**
     * Loads the plug-in as the host does with the systems corp and lab, and serves its handler.
     * @return the KAS URL
     */
    private String serve(int ldapPort, String includeGroups, KeyStore keyStore) throws Exception {
        File corp = system("corp", ldapPort, "ou=people,dc=example,dc=com", "ou=groups,dc=example,dc=com");
        File lab = system("lab", ldapPort, "ou=lab,dc=example,dc=com", "ou=teams,ou=groups,dc=example,dc=com");
        Properties properties = new Properties();
        // Systems are listed comma-separated, corp first; the login test shows them tried in that
        // order.
        properties.setProperty(LdapKasPlugin.getGlobalPropertyName("ldap.systems"), corp + ", " + lab);
        // In every test, groups that match cn=staff.* are excluded.
        properties.setProperty(LdapKasPlugin.getGlobalPropertyName("excludeGroups"), "cn=staff.*");
        if (includeGroups != null) {
            properties.setProperty(LdapKasPlugin.getGlobalPropertyName("includeGroups"), includeGroups);
        }
        // A user without a mail attribute gets an address at this domain, as the login test
        // checks.
        properties.setProperty(LdapKasPlugin.getGlobalPropertyName("email.defaultdomain"), "example.com");
        ScmiCore core = new ScmiCore(new PropertiesConfiguration(properties), _folder.getRoot());
        core.loadPlugin(new LdapKasPlugin(), new PluginMetaData(LdapKasPlugin.ID, "ldapkas.properties"));
        // The plug-in registers handler classes; the first is instantiated and must get init with
        // the core before it serves requests.
        AbstractAuthenticationHandler handler = (AbstractAuthenticationHandler) core.getAuthenticationHandlers()
                .get(0).newInstance();
        handler.init(core);
        // A null key store means plain HTTP; port 0 picks a free port, read back through getPort.
        _endpoint = new KasEndpoint(handler, new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), keyStore,
                "changeit".toCharArray());
        _endpoint.start();
        return (keyStore == null ? "http" : "https") + "://localhost:" + _endpoint.getPort() + "/";
    }

    private static KasAuthenticator client(String url) {
        KasAuthenticator authenticator = new KasAuthenticator();
        authenticator.configure(new KasConfiguration(url, null));
        return authenticator;
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    @Test
    public void loginTriesTheSystemsInOrderAndExcludesGroups() throws Exception {
        KasAuthenticator kas = client(serve(_ldap.getListenPort(), null, null));

        IUser bob = kas.authenticateUser("bob", "bob123");
        assertEquals("bob", bob.getUserName());
        assertEquals("bob@example.com", bob.getEmail());
        // A directory user gets the NORMAL role and nothing else.
        assertEquals(Collections.singleton(UserRole.NORMAL.getId()), bob.getRoles());
        // staff is excluded; testers comes qualified with corp's group base
        assertEquals(set("cn=testers" + GROUPS, "cn=developers" + GROUPS, "cn=mailusers" + GROUPS),
                bob.getAccessGroups());

        // only the second system knows dave, who has no mail
        IUser dave = kas.authenticateUser("dave", "dave123");
        assertEquals("dave@example.com", dave.getEmail());
        // A group from the second system keeps that system's deeper base, ou=teams.
        assertEquals(set("cn=testers,ou=teams" + GROUPS), dave.getAccessGroups());

        // A wrong password gives null rather than an exception.
        assertNull(kas.authenticateUser("bob", "wrong"));
    }

    @Test
    public void groupListingMergesTheSystemsAndFilters() throws Exception {
        // Listing merges the groups of both systems and drops the excluded staff group.
        assertEquals(set("cn=admins" + GROUPS, "cn=developers" + GROUPS, "cn=mailusers" + GROUPS,
                "cn=testers,ou=teams" + GROUPS), client(serve(_ldap.getListenPort(), null, null)).listAllAccessGroups(null));
    }

    @Test
    public void includePatternsKeepOnlyMatchingGroups() throws Exception {
        // Include patterns apply on top of the exclude pattern, and to logins and listings alike.
        KasAuthenticator kas = client(serve(_ldap.getListenPort(), "cn=admins.*, cn=testers.*", null));
        assertEquals(set("cn=admins" + GROUPS), kas.authenticateUser("alice", "alice123").getAccessGroups());
        assertEquals(set("cn=admins" + GROUPS, "cn=testers,ou=teams" + GROUPS), kas.listAllAccessGroups(null));
    }

    @Test
    public void loginOverHttpsWithASelfSignedCertificate() throws Exception {
        File keyStoreFile = new File(_folder.getRoot(), "kas.p12");
        // keytool from the running JDK writes a self-signed RSA key pair for CN=localhost into a
        // PKCS12 store; inheritIO shows its output, and exit code 0 is required.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
                "kas", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The client is built the same way as for HTTP; only the https URL differs.
        String url = serve(_ldap.getListenPort(), null, KeyStore.getInstance(keyStoreFile, "changeit".toCharArray()));
        assertEquals("alice@example.com", client(url).authenticateUser("alice", "alice123").getEmail());
    }

    @Test
    public void tokenLoginSendsTheTokenWhenACookieNameIsSet() throws Exception {
        String url = serve(_ldap.getListenPort(), null, null);
        // With the two-argument configuration there is no cookie name, so token login is not
        // offered.
        assertFalse(client(url).hasCapability(AuthCapability.AUTHENTICATE_TOKEN));
        KasAuthenticator kas = new KasAuthenticator();
        // The third argument sets the cookie name SSO, which switches the token capability on.
        kas.configure(new KasConfiguration(url, "", "SSO"));
        assertTrue(kas.hasCapability(AuthCapability.AUTHENTICATE_TOKEN));
        // LDAP KAS takes no tokens: the KAS reads the token request and denies it
        assertNull(kas.authenticateUserByToken("token-1"));
    }

    @Test
    public void configurationCheckLogsTheTestUserIn() throws Exception {
        // The empty second argument is the same one the token test passes as its second argument.
        KasConfiguration configuration = new KasConfiguration(serve(_ldap.getListenPort(), null, null), "");
        configuration.setTestUsername("carol");
        configuration.setTestPassword("carol123");
        assertEquals("carol@example.com", KasAuthenticator.authenticateTestUser(configuration).getEmail());
        configuration.setTestPassword("wrong");
        // A wrong test password yields null here as well.
        assertNull(KasAuthenticator.authenticateTestUser(configuration));
    }

    @Test
    public void aFailureOfTheKasComesBackAsKasException() throws Exception {
        // A server of its own, so shutting it down leaves the class-wide server running for the
        // other tests.
        InMemoryDirectoryServer ldap = LdapTestServer.start(0);
        KasAuthenticator kas = client(serve(ldap.getListenPort(), null, null));
        // Shut down after the endpoint is up, so the request still reaches the KAS but its LDAP
        // work fails.
        ldap.shutDown(true);
        try {
            kas.listAllAccessGroups(null);
            fail();
        } catch (KasProtocolException e) {
            fail("an error-response is no protocol error: " + e);
        } catch (KasException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("INTERNAL_ERROR - KAS could not complete the request"));
        }
    }
}
