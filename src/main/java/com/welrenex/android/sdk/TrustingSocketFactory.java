/*
 * Apache SSL socket factory whose sockets come from a TLS context set up with the platform's
 * default key managers, trust managers and random source. Layered sockets are checked with the
 * inherited hostname verifier before being returned.
 */
package com.welrenex.android.sdk;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class TrustingSocketFactory extends SSLSocketFactory {
	
	private final SSLContext sslContext;
	
	/**
	 * Create SSL socket factory for the given truststore
	 */
	public TrustingSocketFactory(final KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, null);
	}
	
	@Override
	public Socket createSocket(final Socket socket, 
							   final String host, 
							   final int port, 
							   final boolean autoClose) throws IOException {
		final SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// Verification throws an IOException when the host does not match, so the socket is not
		// returned in that case.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	public Socket createSocket() throws IOException {
		// Unconnected sockets come from the same TLS context; no host is known yet to verify.
		return sslContext.getSocketFactory().createSocket();
	}

}
