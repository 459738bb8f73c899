/*
 * Declares the secure-messaging operations: encrypt and decrypt, certificate update and PFX
 * import, call key retrieval, message encryption and digital envelopes. Each one reports failure
 * by throwing SMTException, and the interface also carries the integer error codes used with it.
 */
package com.quatetix.smt.api;

import com.quatetix.smt.exception.SMTException;

public interface SMTApi {

	
	/**
	 * 执行成功
	 */
	final int	ERR_SUCCESS								= 0;			  
	/**
	 * 无效的设备类型
	 */
	final int	ERR_INVALID_DEVICE_TYPE					= 1;
	/**
	 * 调用秘钥为空,当前还未从设备中获取秘钥
	 */
	final int	ERR_CALL_KEY_IS_NULL					= 2;
	
	/*
	 * 缓冲区太小
	 */
	final int	ERR_BUFFER_TO_SMAL						= 3;
	/*
	 * 密码错误
	 */
	final int	ERR_PIN								= 4;
	/*
	 * 密码太长
	 */
	final int	ERR_PIN_TOO_LONG						= 5;
	/*
	 * 密码太短
	 */
	final int	ERR_PIN_TOO_SMALL						= 6;
	/*
	 * 解析证书文件失败
	 */
	final int	ERR_PFX_LOAD							= 7;
	/*
	 * 证书数据字段长度错误
	 */
	final int	ERR_PFX_ENTRY_SIZE						= 8;
	
	/*
	 * 证书私钥保护字段错误
	 */
	final int	ERR_PFX_PRIVATE_INVALID					= 9;
	
	/*
	 * 证书无效
	 */
	final int	ERR_CERT_INVALID = 10;
	/*
	 * 无效的参数
	 */
	final int	ERR_INVALID_PARAMETER = 11;

	/**
	 * Codes 0 to 13 are small sequential values, while the network and server codes below start at
	 * 0x60000001, so the two groups cannot collide.
	 */
	final int ERR_UNKNOW = 12;

	final int ERR_GET_SERVER_CERT = 13;
	/**
	 * Socket通讯错误
	 */
	final int	ERR_SOCKET								= 0x60000001;
	/**
	 * 服务器错误
	 */
	final int	ERR_SERVER								= 0x60000002;
	/**
	 * 未经过服务器授权
	 */
	final int	ERR_UNAUTHENTICATE_SERVER				= 0x60000003;


	byte[] SMT_Encrypt(byte[] srcData) throws SMTException;

	byte[] SMT_Decrypt(byte[] encData) throws SMTException;

	void SMT_UpdateUserCert(String phoneNum) throws SMTException;

	void SMT_ImportPfx(byte[] pfx, String passwd) throws SMTException;

	/**
	 * Returns nothing; ERR_CALL_KEY_IS_NULL above is the code for a call key that has not yet been
	 * fetched from the device.
	 */
	void SMT_GetKey(int callFlag, String callerPhoneNum, String calledPhoneNum) throws SMTException;

	byte[] SMT_MessageEncrypt(String sender, String receiver, byte[] message) throws SMTException;

	byte[] SMT_MessageDecrypt(String sender, String receiver, byte[] encMessage) throws SMTException;

	/**
	 * Generating an envelope takes the called number and resolving one takes the caller number,
	 * mirroring the sender and receiver pair that the message methods take.
	 */
	byte[] SMT_GenDigitalEnvelope(byte[] indata, String calledNum) throws SMTException;

	byte[] SMT_ResolveDigitalEnvelope(byte[] envelope, String callerNum) throws SMTException;

	String SMT_GetSubjectInfo() throws SMTException;

}
