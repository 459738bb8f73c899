/* Stand-in for the cryptography library's util.BigIntegers (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.util;

import java.math.BigInteger;

public class BigIntegers {

	public static byte[] asUnsignedByteArray(BigInteger value) {
		return org.bouncycastle.util.BigIntegers.asUnsignedByteArray(value);
	}

	public static byte[] asUnsignedByteArray(int length, BigInteger value) {
		return org.bouncycastle.util.BigIntegers.asUnsignedByteArray(length, value);
	}
}
