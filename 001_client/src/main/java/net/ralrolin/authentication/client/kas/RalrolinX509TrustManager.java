package net.ralrolin.authentication.client.kas;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the default trust manager for a key store trusts (the JVM's trust store for null),
 * and also a chain of one self-signed certificate that is currently valid.
 */
public class RalrolinX509TrustManager implements X509TrustManager {

	private X509TrustManager _defaultTrustManager;

	public RalrolinX509TrustManager(KeyStore keyStore) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				_defaultTrustManager = (X509TrustManager) trustManager;
				return;
			}
		}
		throw new GeneralSecurityException("No X509TrustManager found.");
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		_defaultTrustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			_defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			if (chain == null || chain.length != 1 || !isSelfSigned(chain[0])) {
				throw e;
			}
			// throws if the certificate has expired or is not yet valid
			chain[0].checkValidity();
		}
	}

	private static boolean isSelfSigned(X509Certificate certificate) {
		if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return false;
		}
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return _defaultTrustManager.getAcceptedIssuers();
	}
}
