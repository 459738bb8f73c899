/*
 * Prints bytes as upper-case hex, 16 bytes a line, so 40 bytes make lines of 16, 16 and 8; null
 * prints "null".
 */
package com.quatetix.util;

public class PrintUtil {

	/** 按每行16字节打印十六进制 */
	public static void printWithHex(byte[] data) {
		if (data == null) {
			System.out.println("null");
			return;
		}
		for (int i = 0; i < data.length; i += 16) {
			byte[] line = new byte[Math.min(16, data.length - i)];
			System.arraycopy(data, i, line, 0, line.length);
			System.out.println(Bytes.bytes2Hex(line));
		}
	}
}
