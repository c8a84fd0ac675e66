/*
 * Replacement for SslHttpClient of the "Android Volley examples" toolbox, which no registry serves:
 * an Apache HttpClient whose https port trusts the certificates of a given key store (the device's
 * own trust store when there is none).
 */
package com.ralbetec.gamesdk.core;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

public class SslHttpClient extends DefaultHttpClient {

	private final InputStream mKeyStore;
	private final String mKeyStorePassword;
	private final int mHttpsPort;

	public SslHttpClient(InputStream keyStore, String keyStorePassword, int httpsPort) {
		mKeyStore = keyStore;
		mKeyStorePassword = keyStorePassword;
		mHttpsPort = httpsPort;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", mHttpsPort, createSocketFactory()));
		return new PoolingClientConnectionManager(registry);
	}

	private SSLSocketFactory createSocketFactory() {
		if (mKeyStore == null) {
			return SSLSocketFactory.getSocketFactory();
		}
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(mKeyStore, mKeyStorePassword.toCharArray());
			return new SSLSocketFactory(trusted);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot read the key store", e);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the key store", e);
		} finally {
			try {
				mKeyStore.close();
			} catch (IOException e) {
				// already read
			}
		}
	}
}
