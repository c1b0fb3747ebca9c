/*
 * Talks to a KAS server by HTTP POST: each request object is marshalled to XML with JAXB and
 * posted to the configured URL, and the reply is read through a size- and time-capped stream,
 * checked against kas.xsd and unmarshalled. Password and token logins both go through one private
 * method that maps a granted reply into a User, and access-group listing uses the same send path.
 * configure must supply a URL before any request, or checkInit throws. URL, params, cookie name
 * and timeouts live in volatile fields that are written under _lock, so they can be reconfigured
 * while requests run.
 */
package net.ralrolin.authentication.client.kas;

import java.io.IOException;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.client.AbstractAuthenticator;
import net.ralrolin.authentication.client.AuthCapability;
import net.ralrolin.authentication.client.kas.protocol.AccessGrantedType;
import net.ralrolin.authentication.client.kas.protocol.AccessGroupsRequest;
import net.ralrolin.authentication.client.kas.protocol.AccessGroupsResponse;
import net.ralrolin.authentication.client.kas.protocol.AuthenticateUserRequest;
import net.ralrolin.authentication.client.kas.protocol.AuthenticateUserResponse;
import net.ralrolin.authentication.client.kas.protocol.Credentials;
import net.ralrolin.authentication.client.kas.protocol.ErrorResponse;
import net.ralrolin.authentication.client.kas.protocol.UserRole;
import net.ralrolin.authentication.impl.User;
import net.ralrolin.utils.LoggingUtils;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class KasAuthenticator extends AbstractAuthenticator {

	/**
	 * Connect timeout for the pooled connections. Read timeouts are separate: 15,000 ms for
	 * authentication against 600,000 ms for listing access groups.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 15 * 1000;
	private static final int DEFAULT_RESPONSE_AUTHENTICATION_TIMEOUT_MS = 15 * 1000;
	private static final int DEFAULT_RESPONSE_ACCESS_GROUPS_TIMEOUT_MS = 10 * 60 * 1000;
	/**
	 * Cap on response body bytes: 5 * 1024 * 1024 = 5,242,880. It is package-visible.
	 */
	static final int MAXIMUM_RESPONSE_SIZE = 5 * 1024 * 1024;
	public static final String ID = "kas";
	private static final Logger LOGGER = Logger.getLogger(KasAuthenticator.class);
	private static final String JAXB_CONTEXT_PATH = "net.ralrolin.authentication.client.kas.protocol";
	/**
	 * Protocol version stamped on every request.
	 */
	private static final int VERSION = 1;

	private HttpClient _httpClient;
	private Schema _schema;
	private JAXBContext _jaxbContext;
	/**
	 * Set only by configure. It stays null until then, which checkInit treats as not configured.
	 */
	private volatile String _kasUrl;
	private volatile String _params;
	private volatile int _timeoutAuthentication = DEFAULT_RESPONSE_AUTHENTICATION_TIMEOUT_MS;
	private volatile int _timeoutAccessGroups = DEFAULT_RESPONSE_ACCESS_GROUPS_TIMEOUT_MS;
	private final Object _lock = new Object();
	private volatile String _ssoCookieName;
	/**
	 * The last configuration applied, kept so that configure can skip an equal one.
	 */
	private KasConfiguration _kasConfiguration;

	public KasAuthenticator() {
		try {
			// One context covers the protocol package and serves both to marshal requests and to
			// unmarshal replies.
			_jaxbContext = JAXBContext.newInstance(JAXB_CONTEXT_PATH);
			// create the XSD validator to check incoming XML files
			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			// The schema comes from kas.xsd at the classpath root and is attached to every
			// unmarshaller in sendRequest.
			_schema = schemaFactory.newSchema(new StreamSource(KasAuthenticator.class.
					getResourceAsStream("/kas.xsd")));

			// A multithreaded manager lets one shared HttpClient serve concurrent requests.
			MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
			_httpClient = new HttpClient(connectionManager);
			_httpClient.getHttpConnectionManager().getParams().setParameter("http.connection.timeout",
					DEFAULT_CONNECTION_TIMEOUT_MS);
		} catch (JAXBException e) {
			// Setup failures are rethrown unchecked, so construction fails outright.
			throw new RuntimeException(e);	
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		// Protocol.registerProtocol is static, so this sets the https handler (default port 443)
		// for all commons-httpclient use in the JVM. Each new instance registers it again.
		Protocol.registerProtocol("https", new Protocol("https", new RalrolinSSLProtocolSocketFactory(), 443));
	}

	@Override
	public IUser authenticateUserImpl(String username, String password) throws KasException {
		checkInit();
		Credentials credentials = new Credentials();
		credentials.setUsername(username);
		credentials.setPassword(password);
		// The password is passed on its own so the resulting User can keep it in clear text.
		return authenticateUser(credentials, password);
	}

	private IUser authenticateUser(Credentials credentials, String password) throws KasException {
		// Configuration values are read once up front, so a concurrent configure can't mix old and
		// new values within one request.
		String params = getParams();
		String kasUrl = getKasUrl();
		int timeout = getTimeoutAuthentication();
		LOGGER.info("Authenticate user [username=" + credentials.getUsername() + 
				", password=" + LoggingUtils.hidePassword(credentials.getPassword()) + ", token=" + LoggingUtils.hidePassword(credentials.getToken()) + "]" + 
				" using KAS URL " + kasUrl);
		AuthenticateUserRequest request = new AuthenticateUserRequest();
		request.setCredentials(credentials);
		request.setVersion(VERSION);
		request.setParams(params);

		Object responseElement = sendRequest(request, kasUrl, timeout);
		if (responseElement instanceof AuthenticateUserResponse) {
			AuthenticateUserResponse authenticateUserResponse = (AuthenticateUserResponse) responseElement;
			// A denial returns null rather than throwing. Only server errors and bad replies
			// become exceptions.
			if (authenticateUserResponse.getAccessDenied() != null) {
				LOGGER.info("Access denied: " + authenticateUserResponse.getAccessDenied().getMessage());
				return null;
			}
			AccessGrantedType accessGranted = authenticateUserResponse.getAccessGranted();
			User user = new User(); 
			// access groups
			user.addAccessGroups(new HashSet<String>(accessGranted.getAccessGroups().getGroup()));
			// email
			user.setEmail(accessGranted.getEmail());
			// roles
			Set<Integer> roles = new HashSet<Integer>(); 
			// Maps each protocol role to the application role id. A role not handled here aborts
			// the whole login with a KasException.
			for (UserRole role : accessGranted.getUserRoles().getRole()) {
				switch (role) {
					case ADMIN:
						roles.add(net.ralrolin.authentication.UserRole.ADMIN.getId());
						break;
					case ANONYMOUS:
						roles.add(net.ralrolin.authentication.UserRole.ANONYMOUS.getId());
						break;
					case NORMAL:
						roles.add(net.ralrolin.authentication.UserRole.NORMAL.getId());
						break;
					case TEST:
						roles.add(net.ralrolin.authentication.UserRole.TEST.getId());
						break;
					default:
						throw new KasException("Unknown user role " + role);
				}
			}
			user.setRoles(roles);
			// Checked only when the request carried a username; token requests have none and take
			// the returned name. Example: a request for "alice" with a reply of "Alice" throws,
			// because equals is case-sensitive.
			if (credentials.getUsername() != null && !credentials.getUsername().equals(accessGranted.getUsername())) {
				throw new KasProtocolException("The username '" + accessGranted.getUsername() + 
						"' returned in the KAS response does not match the username '" + credentials.getUsername() + 
						"' of the authenticateUser request.");
			}

			user.setUserName(accessGranted.getUsername());
			user.setAuthenticationToken(accessGranted.getToken());
			// This is null on the token path.
			user.setClearTextPassword(password);

			return user;
		} else if (responseElement instanceof ErrorResponse) {
			ErrorResponse errorResponse = (ErrorResponse) responseElement;
			throw createException(errorResponse);
		} else {
			// Covers both an empty reply and a reply of the wrong element type.
			throw createInvalidResponseElementException(responseElement, "authenticateUserRequest");
		}
	}

	private String getParams() {
		return _params;
	}

	private KasException createInvalidResponseElementException(Object responseElement, String requestName ) {
		if (responseElement == null) {
			return new KasProtocolException("The SCMI returned an empty response for the " + requestName + ".");
		} else {
			// The message names the unexpected element's class.
			return new KasProtocolException("The SCMI returned an invalid response document for the " + requestName + " " + responseElement.getClass().getName());
		}
	}

	/**
	 * errorLog goes only to the log; the thrown message carries the error type and description.
	 */
	private KasException createException(ErrorResponse errorResponse) {
		LOGGER.warn("KAS returned an error: type=" + errorResponse.getErrorType() + 
				", description=" + errorResponse.getDescription() +
				", errorLog=" + errorResponse.getErrorLog());
		return new KasException(errorResponse.getErrorType() + 
				" - KAS could not complete the request: " +
				errorResponse.getDescription());
	}

	/**
	 * On failure it logs and returns a plain message string instead of throwing.
	 */
	public String jaxbObjectToXml(Object response) {
		StringWriter stringWriter = new StringWriter();
		try {
			_jaxbContext.createMarshaller().marshal(response, stringWriter);
		} catch (JAXBException e) {
			LOGGER.error("Could not convert " + response + " to string.", e);
			return "Could not convert " + response + " to string.";
		}
		return stringWriter.toString();
	}

	public String getId() {
		return ID;
	}

	@Override
	public Set<String> listAllAccessGroupsImpl() throws KasException {
		checkInit();
		String params = getParams();
		String kasUrl = getKasUrl();
		// Uses the longer access-group timeout.
		int timeout = getTimeoutAccessGroups();

		LOGGER.info("Downloading all access groups from KAS URL " + kasUrl);
		AccessGroupsRequest request = new AccessGroupsRequest();
		request.setVersion(VERSION);
		request.setParams(params);

		Object responseElement = sendRequest(request, kasUrl, timeout);
		if (responseElement instanceof AccessGroupsResponse) {
			AccessGroupsResponse response = (AccessGroupsResponse) responseElement;
			// LinkedHashSet keeps the server's order and drops duplicate group names.
			return new LinkedHashSet<String>(response.getAccessGroups().getGroup());
		} else if (responseElement instanceof ErrorResponse) {
			ErrorResponse errorResponse = (ErrorResponse) responseElement;
			throw createException(errorResponse);
		} else {
			throw createInvalidResponseElementException(responseElement, "accessGroupsRequest");
		}
	}

	/**
	 * Returns the unmarshalled root object, and each caller checks its type. Every exit path
	 * aborts the method and releases its connection.
	 */
	private Object sendRequest(Object requestObject, String kasUrl, int timeout) throws KasException {
		Object result;
		PostMethod method = new PostMethod(kasUrl);

		try {
			// Allows at most one retry, and none once the request has been fully sent.
			method.getParams().setParameter(
					HttpMethodParams.RETRY_HANDLER,
					new DefaultHttpMethodRetryHandler(1, false));
			method.setRequestHeader("Content-Type",
					"text/xml; charset=utf-8");
			// The body is encoded in UTF-8 to match the declared charset.
			method.setRequestEntity(new ByteArrayRequestEntity(jaxbObjectToXml(requestObject).getBytes(StandardCharsets.UTF_8)));
			// Socket read timeout for each blocking read. The same value also sets the overall
			// deadline inside ConstrainedInputStream.
			method.getParams().setSoTimeout(timeout);
			int responseCode;
			try {
				responseCode = _httpClient.executeMethod(method);
			} catch (SocketTimeoutException e) { 
				String message = String.format("Connection timed out while connecting to KAS system at %s", kasUrl);
				throw new KasException(message, e);
			} catch (Exception e) {
				String message = String.format("Could not connect to to KAS system at %s", kasUrl);
				throw new KasException(message, e);
			}

			// Any status other than 200 is rejected before the body is touched.
			if (responseCode != HttpStatus.SC_OK) {
				throw new KasException("KAS returned error response code " + responseCode + ": " + method.getStatusText());
			}
			// check content type
			Header header = method.getResponseHeader("Content-Type");
			// A missing Content-Type is accepted; one that is present must start with text/xml.
			if (header != null && !header.getValue().startsWith("text/xml")) {
				throw new KasProtocolException("Invalid encoding of response (in http header): " + method.getResponseCharSet());
			}

			Unmarshaller unmarshaller;
			try {
				unmarshaller = _jaxbContext.createUnmarshaller();
			} catch (JAXBException e) {
				// should not happen
				throw new RuntimeException(e);
			}
			unmarshaller.setSchema(_schema);
			final StringBuilder builder = new StringBuilder();

			try {
				// Chain: raw body, then the byte cap and deadline (timed from here), then a
				// recorder that keeps every byte so the validation handler can quote the failing
				// lines, each cut to 200 characters.
				final KeepContextInputStream keepContextInputStream = 
					new KeepContextInputStream(
						new ConstrainedInputStream(
							method.getResponseBodyAsStream(), MAXIMUM_RESPONSE_SIZE, timeout),
						200);
				try {
					// Returning false ends unmarshalling at the event. The JAXBException that
					// follows is reported with the text gathered in builder.
					unmarshaller.setEventHandler(new ValidationEventHandler() {
						public boolean handleEvent(ValidationEvent event) {
							builder.append("\nInvalid part of the document:");
							int lineNumber = event.getLocator().getLineNumber();
							List<String> lines = keepContextInputStream.getLines(lineNumber - 3, lineNumber - 1);
							for (String line : lines) {
								builder.append("\n");
								builder.append(line);
							}
							builder.append("  <-- Error in column " + event.getLocator().getColumnNumber() + "\n");
							method.abort();
							return false;
						}
					});
				} catch (JAXBException e) {
					throw new RuntimeException(e);
				}
				result = unmarshaller.unmarshal(keepContextInputStream);
			} catch (JAXBException e) {
				// A timeout from the socket or the stream's deadline reaches here as the cause and
				// is reported as a timeout, not as a protocol error.
				if (e.getCause() instanceof SocketTimeoutException) {
					String message = String.format("Connection timed out while connecting to KAS system at %s", kasUrl);
					throw new KasException(message, e);
				}
				// getMessage finds the first non-null message along the cause chain, and the
				// quoted document excerpt is appended to it.
				throw new KasProtocolException("Invalid response from KAS: " + getMessage(e) + builder.toString(), e);
			} catch (IOException e) {
				// Covers IOException thrown while opening the response body stream.
				throw new KasException("Error reading response from KAS. " + e.getMessage(), e);
			} finally {
				// Aborting on every path, success included, stops the transfer so any unread rest
				// of the body is dropped.
				method.abort();
			}
		} finally {
			// The outer finally releases the connection even when an exception is thrown before
			// the body is opened.
			method.releaseConnection();
		}
		return result;
	}

	private String getKasUrl() {
		synchronized(_lock) {
			return _kasUrl;
		}
	}

	/**
	 * Example: a JAXBException with no message whose cause says "Premature end of file" yields
	 * that text. With no message anywhere, it yields the class name.
	 */
	private String getMessage(Throwable e) {
		if (e.getMessage() != null) {
			return e.getMessage();
		}
		// The self-cause check stops endless recursion.
		if (e.getCause() != null && e.getCause() != e) {
			return getMessage(e.getCause());
		}
		// just return the class name if there is no message
		return e.getClass().getName();
	}

	private void checkInit() {
		if (getKasUrl() == null) {
			throw new IllegalStateException("KasAuthenticator has not been configured yet.");
		}
	}

	/**
	 * equals is called on the argument, so a null argument throws. The first call always applies,
	 * since nothing is stored yet, and test credentials don't count as a change.
	 */
	public void configure(KasConfiguration kasConfiguration) {
		if (kasConfiguration.equals(_kasConfiguration)) {
			LOGGER.debug("No change in " +kasConfiguration);
			return;
		}
		LOGGER.info("Setting new KasConfiguration " + kasConfiguration);
		// A null URL is rejected before any field changes.
		if (kasConfiguration.getUrl() == null) {
			throw new NullPointerException();
		}
		// All fields are replaced together under the lock, so getConfiguration never sees half an
		// update.
		synchronized(_lock) {
			this._kasUrl = kasConfiguration.getUrl();
			this._ssoCookieName = kasConfiguration.getSsoCookieName();
			// Null params become an empty string, others are trimmed. The stored configuration
			// keeps the raw value, so the next comparison uses untrimmed params.
			if (kasConfiguration.getParams() == null) {
				_params = "";
			} else {
				_params = kasConfiguration.getParams().trim();
			}
			_kasConfiguration = kasConfiguration;
		}
	}

	/**
	 * A new timeout applies from the next request; a request in flight keeps the value it read.
	 */
	public void setTimeoutAuthentication(int timeout) {
		LOGGER.info("Setting new timeout for authentication " + timeout);
		synchronized(_lock) {
			this._timeoutAuthentication = timeout;
		}
	}

	public void setTimeoutAccessGroups(int timeout) {
		LOGGER.info("Setting new timeout for access groups " + timeout);
		synchronized(_lock) {
			this._timeoutAccessGroups = timeout;
		}
	}

	public int getTimeoutAuthentication() {
		synchronized(_lock) {
			return this._timeoutAuthentication;
		}
	}

	public int getTimeoutAccessGroups() {
		synchronized(_lock) {
			return this._timeoutAccessGroups;
		}
	}

	/**
	 * Builds a new object from the stored fields, with params trimmed and no test credentials.
	 */
	public KasConfiguration getConfiguration() {
		synchronized(_lock) {
			return new KasConfiguration(_kasUrl, _params, _ssoCookieName);
		}
	}

	/**
	 * Builds a fresh authenticator, which registers https again, applies the given configuration
	 * and logs in through the inherited two-argument authenticateUser with the test username and
	 * password.
	 */
	public static IUser authenticateTestUser(KasConfiguration kasConfiguration) throws Exception {
		LOGGER.info("Authenticate test user" +
				"[username=" + kasConfiguration.getTestUsername() + 
				", password=" + LoggingUtils.hidePassword(kasConfiguration.getTestPassword()) + "]" + 
				" for configuration " + kasConfiguration);
		KasAuthenticator kasAuthenticator = new KasAuthenticator();
		kasAuthenticator.configure(kasConfiguration);
		return kasAuthenticator.authenticateUser(kasConfiguration.getTestUsername(), kasConfiguration.getTestPassword());
	}

	@Override
	public IUser authenticateUserByTokenImpl(String authenticationToken) throws Exception {
		checkInit();
		Credentials credentials = new Credentials();
		credentials.setToken(authenticationToken);
		// There is no password on the token path, so the User gets null.
		return authenticateUser(credentials, null);
	}

	/**
	 * Only token authentication is ever reported, and only when an SSO cookie name is configured.
	 */
	public boolean hasCapability(AuthCapability capability) {
		if (capability == AuthCapability.AUTHENTICATE_TOKEN) {
			return getConfiguration().getSsoCookieName() != null;
		}
		return false;
	}

	public void setEnabled(boolean enabled) {
	}
}
