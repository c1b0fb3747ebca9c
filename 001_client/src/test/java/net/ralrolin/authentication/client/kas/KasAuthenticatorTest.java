/*
 * Runs KasAuthenticator against a JDK HttpServer on a free loopback port. Its one handler records
 * the request body and answers every request with the same fixed XML document. Each test calls
 * answering once, before it uses the authenticator; the @After stops the server only if one was
 * started.
 */
package net.ralrolin.authentication.client.kas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
    /**
     * The last request body, decoded as UTF-8; the handler thread writes it, and the test reads it
     * after the call returns.
     */
    private String _request;

    @After
    public void stopServer() {
        if (_server != null) {
            _server.stop(0);
        }
    }

    private KasAuthenticator answering(final String document) throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path; the length sent is the byte count, which differs
        // from the character count for non-ASCII text.
        _server.createContext("/", exchange -> {
            _request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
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

    /**
     * A granted answer for the given name, with an email, one group "g" and the role "normal";
     * tests alter it with string replace.
     */
    private static String granted(String username) {
        return "<authenticateUser-response version=\"1\"><accessGranted><username>" + username
                + "</username><email>a@example.com</email><accessGroups><group>g</group></accessGroups>"
                + "<userRoles><role>normal</role></userRoles></accessGranted></authenticateUser-response>";
    }

    @Test
    public void aDocumentThatBreaksTheSchemaIsAProtocolError() throws Exception {
        // Email is a required element, so removing it must be refused as a KasProtocolException
        // whose message starts with "Invalid response from KAS".
        KasAuthenticator authenticator = answering(granted("alice").replace("<email>a@example.com</email>", ""));
        try {
            authenticator.authenticateUser("alice", "secret");
            fail();
        } catch (KasProtocolException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid response from KAS"));
        }
    }

    @Test
    public void credentialsGoOutInUtf8AsDeclared() throws Exception {
        // the tests run with ISO-8859-1 as the default charset (see the pom)
        answering(granted("zo\u00eb")).authenticateUser("zo\u00eb", "s\u00e9same");
        // Under the ISO-8859-1 default, these accented letters come back intact only if the
        // request was really written in UTF-8.
        assertTrue(_request, _request.contains("<username>zo\u00eb</username>"));
        assertTrue(_request, _request.contains("<password>s\u00e9same</password>"));
    }

    @Test
    public void closingTheResponseStreamClosesTheStreamsBelow() throws Exception {
        // A one-element array lets the anonymous subclass record the close.
        final boolean[] closed = new boolean[1];
        InputStream body = new ByteArrayInputStream(new byte[0]) {
            public void close() {
                closed[0] = true;
            }
        };
        // Closing the outer wrapper must reach the innermost stream through both layers.
        new KeepContextInputStream(new ConstrainedInputStream(body, 10, 1000), 200).close();
        assertTrue(closed[0]);
    }

    @Test
    public void anotherUserNameInTheAnswerIsAProtocolError() throws Exception {
        // Every request is answered for mallory, whatever name was sent.
        KasAuthenticator authenticator = answering(granted("mallory"));
        // a token login names no user, so the answered name is taken
        assertEquals("mallory", authenticator.authenticateUserByToken("token").getUserName());
        try {
            // A password login for alice gets an answer naming mallory; the error must quote the
            // answered name.
            authenticator.authenticateUser("alice", "secret");
            fail();
        } catch (KasProtocolException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'mallory'"));
        }
    }
}
