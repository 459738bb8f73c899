/* Stand-in for the cryptography library's RSAKeyParameters (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto.params;

import java.math.BigInteger;

public class RSAKeyParameters extends org.bouncycastle.crypto.params.RSAKeyParameters {

	public RSAKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
		super(isPrivate, modulus, exponent);
	}
}
