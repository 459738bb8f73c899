/* Stand-in for the cryptography library's JDKPKCS12KeyStore: Bouncy Castle's PKCS#12 store, giving SM2 keys as JCESM2PublicKey/JCESM2PrivateKey. */
package com.quatetix.jce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.Enumeration;

/**
 * Unlike the library's class, a KeyStoreSpi, this stub extends nothing and passes each call to a
 * Bouncy Castle PKCS12 KeyStore made by engineLoad; before that, store is null.
 */
public class JDKPKCS12KeyStore {

	static final Provider BC = new BouncyCastleProvider();

	private KeyStore store;

	public JDKPKCS12KeyStore() {
	}

	public void engineLoad(InputStream in, char[] password) throws IOException {
		try {
			store = KeyStore.getInstance("PKCS12", BC);
			store.load(in, password);
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public int engineSize() {
		try {
			return store.size();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public Enumeration<String> engineAliases() {
		try {
			return store.aliases();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public Certificate engineGetCertificate(String alias) {
		try {
			return SM2Certificate.wrap(store.getCertificate(alias));
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			Key key = store.getKey(alias, password);
			return key instanceof ECPrivateKey ? new JCESM2PrivateKey((ECPrivateKey) key) : key;
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
