package net.ralrolin.authentication.client.kas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * KasAuthenticator against a server that answers a fixed document, for the answers that a good
 * KAS does not give.
 */
public class KasAuthenticatorTest {
    private HttpServer _server;

    @After
    public void stopServer() {
        _server.stop(0);
    }

    private KasAuthenticator answering(final String document) throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            byte[] body = document.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _server.start();
        KasAuthenticator authenticator = new KasAuthenticator();
        authenticator.configure(new KasConfiguration("http://127.0.0.1:" + _server.getAddress().getPort() + "/", null));
        return authenticator;
    }

    private static String granted(String username) {
        return "<authenticateUser-response version=\"1\"><accessGranted><username>" + username
                + "</username><email>a@example.com</email><accessGroups><group>g</group></accessGroups>"
                + "<userRoles><role>normal</role></userRoles></accessGranted></authenticateUser-response>";
    }

    @Test
    public void aDocumentThatBreaksTheSchemaIsAProtocolError() throws Exception {
        KasAuthenticator authenticator = answering(granted("alice").replace("<email>a@example.com</email>", ""));
        try {
            authenticator.authenticateUser("alice", "secret");
            fail();
        } catch (KasProtocolException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid response from KAS"));
        }
    }

    @Test
    public void anotherUserNameInTheAnswerIsAProtocolError() throws Exception {
        KasAuthenticator authenticator = answering(granted("mallory"));
        // a token login names no user, so the answered name is taken
        assertEquals("mallory", authenticator.authenticateUserByToken("token").getUserName());
        try {
            authenticator.authenticateUser("alice", "secret");
            fail();
        } catch (KasProtocolException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'mallory'"));
        }
    }
}
