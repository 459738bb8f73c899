/* Stand-in for the cryptography library's util.Arrays (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.util;

public class Arrays {

	public static byte[] clone(byte[] data) {
		return org.bouncycastle.util.Arrays.clone(data);
	}
}
