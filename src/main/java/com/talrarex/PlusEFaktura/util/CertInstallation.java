/*
 * Opens a TLS connection to the host using a trust manager that records whatever chain the server
 * presents. It adds each certificate of that chain not already in the trust store and writes the
 * store back. It then points the JVM's trust-store properties at that file so that later TLS
 * connections trust the server.
 */
package com.talrarex.PlusEFaktura.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Adds the TLS certificates of a mail server to the trust store that the JVM uses (javax.net.ssl.trustStore, else
 * a copy of the JDK's cacerts in the temporary folder, which then becomes the JVM's trust store).
 */
public class CertInstallation {

	public static Logger log = Logger.getLogger(CertInstallation.class);

	public static void installCert(String host, int port, String keystorePass) throws Exception {
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		// Without a configured trust store, the file used is plusefaktura-cacerts in the temporary
		// folder.
		File storeFile = new File(trustStore != null ? trustStore : System.getProperty("java.io.tmpdir") + "/plusefaktura-cacerts");
		// Until storeFile exists, the JDK's cacerts is loaded and the result is written to
		// storeFile. cacerts itself is written only if the property names it.
		File source = storeFile.exists() ? storeFile
				: new File(System.getProperty("java.home"), "lib/security/cacerts");
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(source)) {
			keyStore.load(in, keystorePass.toCharArray());
		}
		// A one-element array lets the anonymous trust manager hand the chain back, because
		// captured local variables cannot be reassigned.
		final X509Certificate[][] chain = new X509Certificate[1][];
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			// Records the chain without checking it, so the handshake completes whatever the
			// server presents.
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
				chain[0] = certs;
			}
		}}, null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
			// Sets a 60000 ms read timeout for the handshake.
			socket.setSoTimeout(Integer.parseInt(Constants.CONNECT_TIMEOUT));
			socket.startHandshake();
		}
		boolean added = false;
		// chain[0] stays null if the handshake never reached the check. Certificates already
		// present under any alias are skipped, and new ones are named by position: a chain of
		// three for host h gives h-1, h-2 and h-3.
		for (int i = 0; chain[0] != null && i < chain[0].length; i++) {
			if (keyStore.getCertificateAlias(chain[0][i]) == null) {
				keyStore.setCertificateEntry(host + "-" + (i + 1), chain[0][i]);
				added = true;
			}
		}
		// The store is written, and the properties are set, only when at least one certificate was
		// added.
		if (added) {
			try (OutputStream out = new FileOutputStream(storeFile)) {
				keyStore.store(out, keystorePass.toCharArray());
			}
			System.setProperty("javax.net.ssl.trustStore", storeFile.getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", keystorePass);
			log.info("Dodano certyfikat serwera " + host + ":" + port + " do " + storeFile);
		}
	}
}
