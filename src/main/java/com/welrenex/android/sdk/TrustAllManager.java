/*
 * Trust manager that hands every client and server certificate check to the platform's default
 * X509 trust manager, looked up once per instance. When no such manager can be obtained, every
 * check throws CertificateException and no issuers are reported, so no certificate is accepted in
 * that case.
 */
package com.welrenex.android.sdk;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	// Platform trust manager that all certificate checks are handed to
	private final X509TrustManager systemManager = findSystemManager();

	@Override
	public final void checkClientTrusted(final X509Certificate[] chain, final String authType)
			throws CertificateException {
		if (systemManager == null) {
			throw new CertificateException("No system trust manager available");
		}
		systemManager.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] chain, final String authType)
			throws CertificateException {
		if (systemManager == null) {
			throw new CertificateException("No system trust manager available");
		}
		systemManager.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array, not null, when there is no platform manager.
		return systemManager == null ? new X509Certificate[0] : systemManager.getAcceptedIssuers();
	}

	private static X509TrustManager findSystemManager() {
		try {
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trusted certificates.
			factory.init((KeyStore) null);
			// The first X509TrustManager the factory offers is used; null is returned if there is
			// none or setup fails.
			for (final TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (final GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
}
