/*
 * Hands the value to BigIntegers.asUnsignedByteArray with the length fixed at 32 bytes.
 */
package com.quatetix.util;

import java.math.BigInteger;

public class BigIntegerUitl {

	/** 无符号32字节，不足时高位补0 */
	public static byte[] asUnsigned32ByteArray(BigInteger value) {
		return BigIntegers.asUnsignedByteArray(32, value);
	}
}
