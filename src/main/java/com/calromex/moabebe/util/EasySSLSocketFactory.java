package com.calromex.moabebe.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class EasySSLSocketFactory extends SSLSocketFactory {
	/**
	 * getInstance can throw NoSuchAlgorithmException here, which is why the constructor declares
	 * it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public EasySSLSocketFactory(KeyStore keystore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		super(keystore);

		// Validate server certificates against the system's trusted CAs
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);

		// With no key managers, no client certificate is offered; null selects the default
		// SecureRandom.
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Sockets come from sslContext, not from the keystore passed to super.
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; when autoClose is true, closing the TLS
		// socket also closes the underlying one. The host name is checked against the certificate.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
