/* Stand-in for the cryptography library's SwRSAKeyParameters (its vendor addition to the Bouncy Castle API: a key held in a device, named by index and type). */
package com.quatetix.crypto.params;

import java.math.BigInteger;

public class SwRSAKeyParameters extends RSAKeyParameters implements SwKeyParams {

	private int keyIndex;
	private int keyType;

	public SwRSAKeyParameters(int keyIndex, int keyType, boolean isPrivate, BigInteger modulus, BigInteger exponent) {
		super(isPrivate, modulus, exponent);
		this.keyIndex = keyIndex;
		this.keyType = keyType;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public int getKeyType() {
		return keyType;
	}
}
