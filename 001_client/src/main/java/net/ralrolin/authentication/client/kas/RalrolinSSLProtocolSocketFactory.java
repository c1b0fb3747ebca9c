/*
 * Socket factory whose SSLContext uses the SSL protocol, a RalrolinX509TrustManager built with
 * null, and default key managers and randomness. KasAuthenticator registers it for https.
 */
package net.ralrolin.authentication.client.kas;

import java.io.IOException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class RalrolinSSLProtocolSocketFactory extends AbstractProtocolSocketFactory {

		protected SSLContext createSSLContext() throws IOException {
			try {
				SSLContext context = SSLContext.getInstance("SSL");
				TrustManager[] trustManagers = { new RalrolinX509TrustManager(null) };
				context.init(null, trustManagers, null);
				return context;
			} catch (Exception e) {
				// Setup failures become an IOException that keeps the original as its cause.
				IOException exception = new IOException(e.toString());
				exception.initCause(e);
				throw exception;
			}
		}

		/**
		 * All instances compare equal, and hashCode matches that.
		 */
		public boolean equals(Object obj) {
			return obj != null && obj.getClass().equals(RalrolinSSLProtocolSocketFactory.class);
		}

		public int hashCode() {
			return RalrolinSSLProtocolSocketFactory.class.hashCode();
		}
}
