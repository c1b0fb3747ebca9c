/*
 * Gives commons-httpclient its secure sockets through one SSLContext that a subclass builds in
 * createSSLContext. Each createSocket variant first calls the synchronized getSSLContext, so the
 * context is built once per factory and then shared by all threads. If createSSLContext throws,
 * the field stays null and the next socket tries again.
 */
package net.ralrolin.authentication.client.kas;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * A secure socket factory for commons-httpclient that opens its sockets through the
 * {@link SSLContext} that {@link #createSSLContext()} gives. The context is created on first use.
 */
public abstract class AbstractProtocolSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * Null until the first socket is made; read and written only inside the synchronized
	 * getSSLContext.
	 */
	private SSLContext _sslContext;

	protected abstract SSLContext createSSLContext() throws IOException;

	private synchronized SSLContext getSSLContext() throws IOException {
		if (_sslContext == null) {
			_sslContext = createSSLContext();
		}
		return _sslContext;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	/**
	 * Honours the connection timeout of the params; 0 means none.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// The socket is opened unconnected so it can be bound to the local address first and then
		// connected with the timeout.
		Socket socket = getSSLContext().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
