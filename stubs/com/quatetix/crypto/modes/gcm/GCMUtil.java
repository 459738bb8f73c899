/* Stand-in for the cryptography library's GCMUtil (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto.modes.gcm;

public class GCMUtil {

	public static void xor(byte[] block, byte[] val) {
		org.bouncycastle.crypto.modes.gcm.GCMUtil.xor(block, val);
	}

	/** Shifts the 128-bit block right by one bit (the old API; Bouncy Castle 1.80 has none). */
	public static void shiftRight(byte[] block) {
		int carry = 0;
		for (int i = 0; i < 16; i++) {
			int b = block[i] & 0xFF;
			block[i] = (byte) ((b >>> 1) | carry);
			carry = (b & 1) << 7;
		}
	}
}
