/* Stand-in for the cryptography library's JCESM2PrivateKey: an SM2 (sm2p256v1) private key, wrapping the Bouncy Castle EC key. */
package com.quatetix.jce.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class JCESM2PrivateKey implements ECPrivateKey {

	private static final long serialVersionUID = 1L;

	private final ECPrivateKey key;

	public JCESM2PrivateKey(ECPrivateKey key) {
		this.key = key;
	}

	public BigInteger getS() {
		return key.getS();
	}

	public ECParameterSpec getParams() {
		return key.getParams();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
