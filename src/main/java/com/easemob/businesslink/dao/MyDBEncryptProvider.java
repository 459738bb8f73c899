/*
 * Implements the DBEncryptProvider encrypt and decrypt hooks; both return null for any input,
 * sender and receiver.
 */
package com.easemob.businesslink.dao;

import com.ixsarex.chat.DBEncryptProvider;

public class MyDBEncryptProvider implements DBEncryptProvider {

	//1.加密
	@Override
	public byte[] encrypt(byte[] input, String from, String to) {
		return null;
	}
	//2.解密
	@Override
	public byte[] decrypt(byte[] input, String from, String to) {
		return null;
	}

}
