package net.ralrolin.authentication.client.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory that JNDI uses for ldaps. It hands every call on to the JVM's default SSL
 * socket factory, so the javax.net.ssl.trustStore settings apply.
 */
public class DelegateSslSocketFactory extends SocketFactory {

	/**
	 * JNDI looks this method up by name.
	 */
	public static SocketFactory getDefault() {
		return new DelegateSslSocketFactory();
	}

	private SocketFactory getDelegate() {
		return SSLSocketFactory.getDefault();
	}

	@Override
	public Socket createSocket() throws IOException {
		return getDelegate().createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return getDelegate().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return getDelegate().createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return getDelegate().createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return getDelegate().createSocket(address, port, localAddress, localPort);
	}
}
