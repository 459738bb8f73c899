/* Stand-in for the cryptography library's JCESM2PublicKey: an SM2 (sm2p256v1) public key, wrapping the Bouncy Castle EC key. */
package com.quatetix.jce.provider;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class JCESM2PublicKey implements ECPublicKey {

	private static final long serialVersionUID = 1L;

	private final ECPublicKey key;

	public JCESM2PublicKey(ECPublicKey key) {
		this.key = key;
	}

	public ECPoint getW() {
		return key.getW();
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
