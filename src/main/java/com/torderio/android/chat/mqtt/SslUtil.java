/*
 * Builds a TLS socket factory whose trust store holds only the one CA certificate read from the
 * assets, and whose key store holds the client certificate with its private key. getSocketFactory
 * reads both certificates, then calls readPrivateKey to strip the PEM armour, decrypt the PKCS#8
 * blob with the password and turn it into an RSA key. The same password also guards the in-memory
 * key entry and opens it again in the KeyManagerFactory.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the TLS socket factory of the MQTT connection from assets: the broker's CA certificate,
 * the client certificate and its PKCS#8 private key (PEM), encrypted with the given password.
 */
public class SslUtil {

	public SocketFactory getSocketFactory(Context context, String caCrtFile, String crtFile, String keyFile,
			String password) throws Exception {
		AssetManager assets = context.getAssets();
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Certificate caCert = certificateFactory.generateCertificate(assets.open(caCrtFile));
		Certificate cert = certificateFactory.generateCertificate(assets.open(crtFile));

		KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty in-memory key store; it must be loaded before any
		// entry can be set.
		caKeyStore.load(null, null);
		caKeyStore.setCertificateEntry("ca-certificate", caCert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(caKeyStore);

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setKeyEntry("private-key", readPrivateKey(assets.open(keyFile), password),
				password.toCharArray(), new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Must be the same password the key entry was stored with above, or the key manager cannot
		// recover the key.
		kmf.init(keyStore, password.toCharArray());

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null lets the platform pick its default SecureRandom.
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}

	private PrivateKey readPrivateKey(InputStream in, String password) throws Exception {
		StringBuilder pem = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
		String line;
		while ((line = reader.readLine()) != null) {
			// Drops the BEGIN and END marker lines and joins the rest into one base64 string.
			if (!line.startsWith("-----")) {
				pem.append(line.trim());
			}
		}
		reader.close();

		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(Base64.decode(pem.toString(), Base64.DEFAULT));
		// PBES2 (openssl's default) names its real scheme in the parameters, e.g. PBEWithHmacSHA256AndAES_256.
		String algorithm = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray())),
				info.getAlgParameters());
		PKCS8EncodedKeySpec keySpec = info.getKeySpec(cipher);
		// Only RSA keys are accepted here; a key of another type fails in generatePrivate.
		return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
	}
}
