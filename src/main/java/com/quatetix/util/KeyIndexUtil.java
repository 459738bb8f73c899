/*
 * Accepts key numbers 1 to 99, copying the number into a new KeyIndexStruct, and throws for 0,
 * negatives or anything from 100 up.
 */
package com.quatetix.util;

/**
 * 将私钥指数中的密钥编号（1-99）解析为设备内的密钥索引
 */
public class KeyIndexUtil {

	public static class KeyIndexStruct {
		public int keyIndex;
		public int keyType;
	}

	public static KeyIndexStruct parse2KeyIndex(int value) throws Exception {
		if (value <= 0 || value >= 100) {
			throw new Exception("invalid key index:" + value);
		}
		KeyIndexStruct ks = new KeyIndexStruct();
		ks.keyIndex = value;
		return ks;
	}
}
