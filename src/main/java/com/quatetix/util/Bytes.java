/*
 * Static converters between ints and 4-byte little-endian arrays, ints and 8-digit hex text, and
 * byte arrays and upper-case hex; they share only the HEX digit table.
 */
package com.quatetix.util;

/**
 * 字节与整数、十六进制字符串之间的转换
 */
public class Bytes {

	private static final String HEX = "0123456789ABCDEF";

	/** 整数转4字节小端序 */
	public static byte[] int2BytesForSmallEnd(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// >>> shifts in zeros and the cast keeps the low 8 bits, so 0x12345678 becomes 78 56
			// 34 12.
			b[i] = (byte) (value >>> (8 * i));
		}
		return b;
	}

	/** 4字节小端序转整数 */
	public static int bytes2IntForSmallEnd(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// & 0xFF stops a negative byte from sign-extending over the higher bytes; only b[0] to
			// b[3] are read.
			value |= (b[i] & 0xFF) << (8 * i);
		}
		return value;
	}

	/** 整数转8位大写十六进制（大端序） */
	public static String int2HexForBigEnd(int value) {
		String s = Integer.toHexString(value).toUpperCase();
		// toHexString drops leading zeros, so 255 comes out as 000000FF after padding.
		while (s.length() < 8) {
			s = "0" + s;
		}
		return s;
	}

	/** 十六进制（大端序）转整数 */
	public static int hex2IntForBigEnd(String hex) {
		// Parsing as a long accepts values up to FFFFFFFF, which the cast wraps to -1.
		return (int) Long.parseLong(hex, 16);
	}

	public static byte[] hex2Bytes(String hex) {
		// An odd-length string loses its last digit.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** 字节数组转大写十六进制 */
	public static String bytes2Hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// (b >> 4) & 0x0F takes the high nibble even for a negative byte, so -1 gives FF.
			sb.append(HEX.charAt((b[i] >> 4) & 0x0F)).append(HEX.charAt(b[i] & 0x0F));
		}
		return sb.toString();
	}
}
