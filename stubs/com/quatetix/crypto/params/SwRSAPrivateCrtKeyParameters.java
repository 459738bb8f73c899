/* Stand-in for the cryptography library's SwRSAPrivateCrtKeyParameters (its vendor addition to the Bouncy Castle API: a key held in a device, named by index and type). */
package com.quatetix.crypto.params;

import java.math.BigInteger;

public class SwRSAPrivateCrtKeyParameters extends RSAPrivateCrtKeyParameters implements SwKeyParams {

	private int keyIndex;
	private int keyType;

	public SwRSAPrivateCrtKeyParameters(int keyIndex, int keyType, BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
			BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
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
