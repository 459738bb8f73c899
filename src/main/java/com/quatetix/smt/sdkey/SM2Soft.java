/*
 * Offers software SM2 encryption, decryption, signing and verification without any card handle.
 * Each call creates a new SWJAPI, forwards to its matching soft routine, and rethrows
 * SDKeyException as a DeviceException with the same number and message.
 */
package com.quatetix.smt.sdkey;

import com.quatetix.smt.exception.DeviceException;
import com.quatetix.smt.sdkey.exception.SDKeyException;

public class SM2Soft {
	
	public static byte[] sm2EncryptSoft(byte[] pubKey,byte[] plain) throws DeviceException{
		SWJAPI swjapi = new SWJAPI();
    	try {
    		return swjapi.JNI_EccEncryptSoft(pubKey, plain);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), e.getErrMsg());
		}
	}
	
	public static byte[] sm2DecryptSoft(byte[] priKey,byte[] cipher) throws DeviceException{
		SWJAPI swjapi = new SWJAPI();
    	try {
    		return swjapi.JNI_EccDecryptSoft(priKey, cipher);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), e.getErrMsg());
		}
	}
	
	public static byte[] sm2SignSoft(byte[] priKey,byte[] hash) throws DeviceException{
		SWJAPI swjapi = new SWJAPI();
		try {
			return swjapi.JNI_EccSignSoft(priKey, hash);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), e.getErrMsg());
		}
	}
	
	/**
	 * The native int result is returned as is, with no mapping to a boolean.
	 */
	public static int sm2VerifySoft(byte[] pubKey,byte[] hash, byte[] signValue) throws DeviceException{
		SWJAPI swjapi = new SWJAPI();
		try {
			return swjapi.JNI_EccVerifySoft(pubKey, hash, signValue);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), e.getErrMsg());
		}
	}
}
