/* Stand-in for the cryptography library's RSAPrivateCrtKeyParameters (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto.params;

import java.math.BigInteger;

public class RSAPrivateCrtKeyParameters extends org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters {

	public RSAPrivateCrtKeyParameters(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
			BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
	}
}
