/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The KAS endpoint: an HTTP (or HTTPS) server that answers the KAS requests of the client library from an authentication handler, with documents valid under kas.xsd.
 */
package net.ralrolin.scmi.authentication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.client.kas.protocol.AccessDeniedType;
import net.ralrolin.authentication.client.kas.protocol.AccessGrantedType;
import net.ralrolin.authentication.client.kas.protocol.AccessGroups;
import net.ralrolin.authentication.client.kas.protocol.AccessGroupsRequest;
import net.ralrolin.authentication.client.kas.protocol.AccessGroupsResponse;
import net.ralrolin.authentication.client.kas.protocol.AuthenticateUserRequest;
import net.ralrolin.authentication.client.kas.protocol.AuthenticateUserResponse;
import net.ralrolin.authentication.client.kas.protocol.Credentials;
import net.ralrolin.authentication.client.kas.protocol.ErrorResponse;
import net.ralrolin.authentication.client.kas.protocol.ErrorType;
import net.ralrolin.authentication.client.kas.protocol.UserRole;
import net.ralrolin.authentication.client.kas.protocol.UserRoles;

import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class KasEndpoint {
    private static final Logger LOGGER = Logger.getLogger(KasEndpoint.class);
    private static final int VERSION = 1;
    private final AbstractAuthenticationHandler _authenticationHandler;
    private final JAXBContext _jaxbContext;
    private final Schema _schema;
    private final HttpServer _server;

    /**
     * @param keyStore
     *            the key store with the server's key and certificate for HTTPS, or null for HTTP
     */
    public KasEndpoint(AbstractAuthenticationHandler authenticationHandler, InetSocketAddress address,
            KeyStore keyStore, char[] keyPassword) throws Exception {
        _authenticationHandler = authenticationHandler;
        _jaxbContext = JAXBContext.newInstance("net.ralrolin.authentication.client.kas.protocol");
        _schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
                KasEndpoint.class.getResource("/kas.xsd"));
        if (keyStore == null) {
            _server = HttpServer.create(address, 0);
        } else {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keyPassword);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            _server = httpsServer;
        }
        _server.createContext("/", this::handle);
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            ErrorType errorType = ErrorType.INVALID_REQUEST;
            try {
                Unmarshaller unmarshaller = _jaxbContext.createUnmarshaller();
                unmarshaller.setSchema(_schema);
                Object request = unmarshaller.unmarshal(exchange.getRequestBody());
                errorType = ErrorType.INTERNAL_ERROR;
                body = marshal(answer(request));
            } catch (Exception e) {
                LOGGER.warn("KAS request failed", e);
                body = marshal(createErrorResponse(errorType, e));
            }
        } catch (JAXBException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(body);
        outputStream.close();
    }

    private Object answer(Object request) throws Exception {
        if (request instanceof AuthenticateUserRequest) {
            Credentials credentials = ((AuthenticateUserRequest) request).getCredentials();
            IAuthenticationRequestHandler requestHandler = _authenticationHandler.getAuthenticationRequestHandler();
            IUser user = credentials.getToken() != null ? requestHandler.authenticateUser(credentials.getToken())
                    : requestHandler.authenticateUser(credentials.getUsername(), credentials.getPassword());
            AuthenticateUserResponse response = new AuthenticateUserResponse();
            response.setVersion(VERSION);
            if (user == null) {
                AccessDeniedType accessDenied = new AccessDeniedType();
                accessDenied.setMessage("Access denied.");
                response.setAccessDenied(accessDenied);
            } else {
                response.setAccessGranted(createAccessGranted(user));
            }
            return response;
        }
        if (request instanceof AccessGroupsRequest) {
            AccessGroupsResponse response = new AccessGroupsResponse();
            response.setVersion(VERSION);
            AccessGroups accessGroups = new AccessGroups();
            accessGroups.getGroup().addAll(_authenticationHandler.listAllAccessGroups());
            response.setAccessGroups(accessGroups);
            return response;
        }
        throw new IllegalArgumentException("Unsupported request " + request.getClass().getName());
    }

    private AccessGrantedType createAccessGranted(IUser user) {
        AccessGrantedType accessGranted = new AccessGrantedType();
        accessGranted.setUsername(user.getUserName());
        accessGranted.setToken(user.getAuthenticationToken());
        String email = user.getEmail();
        if ((email == null || email.equals("unknown")) && _authenticationHandler.getDefaultEmailDomain() != null) {
            email = user.getUserName() + "@" + _authenticationHandler.getDefaultEmailDomain();
        }
        accessGranted.setEmail(email);
        AccessGroups accessGroups = new AccessGroups();
        accessGroups.getGroup().addAll(user.getAccessGroups());
        accessGranted.setAccessGroups(accessGroups);
        UserRoles userRoles = new UserRoles();
        for (Integer id : user.getRoles()) {
            for (net.ralrolin.authentication.UserRole role : net.ralrolin.authentication.UserRole.values()) {
                if (role.getId() == id) {
                    userRoles.getRole().add(UserRole.valueOf(role.name()));
                }
            }
        }
        accessGranted.setUserRoles(userRoles);
        return accessGranted;
    }

    private static ErrorResponse createErrorResponse(ErrorType errorType, Exception e) {
        ErrorResponse response = new ErrorResponse();
        response.setVersion(VERSION);
        response.setErrorType(errorType);
        response.setDescription(String.valueOf(e.getMessage()));
        StringWriter errorLog = new StringWriter();
        e.printStackTrace(new PrintWriter(errorLog));
        response.setErrorLog(errorLog.toString());
        return response;
    }

    /**
     * @throws JAXBException if the document would break kas.xsd
     */
    private byte[] marshal(Object response) throws JAXBException {
        Marshaller marshaller = _jaxbContext.createMarshaller();
        marshaller.setSchema(_schema);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        marshaller.marshal(response, bytes);
        return bytes.toByteArray();
    }
}
