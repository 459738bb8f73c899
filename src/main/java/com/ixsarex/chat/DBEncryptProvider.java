package com.ixsarex.chat;

/**
 * 数据库加密接口
 *
 */
public interface DBEncryptProvider {
	
	/**
	 * 加密
	 * @param cleartext
	 * 			输入为明文
	 * @param uname
	 * 			用户自定义盐值
	 * @param encryptKey
	 * 			用户自定义密钥
	 * @return
	 * 			返回密文
	 */
	public byte[] encrypt(byte[] cleartext, String uname, String encryptKey);
	
	/**
	 * 解密
	 * @param ciphertext
	 * 			输入为密文
	 * @param uname
	 * 			用户自定义盐值
	 * @param encryptKey
	 * 			用户自定义密钥
	 * @return
	 * 			返回明文
	 */
	public byte[] decrypt(byte[] ciphertext, String uname, String encryptKey);
}
