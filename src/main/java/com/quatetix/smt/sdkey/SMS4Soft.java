/*
 * Runs SM4 ECB encryption and decryption in software through a new SWJAPI per call, passing
 * SDKey.ALG_MOD_ECB and a null third argument. SDKey's SM4 methods delegate here, and native
 * errors come back as DeviceException.
 */
package com.quatetix.smt.sdkey;

import com.quatetix.smt.exception.DeviceException;
import com.quatetix.smt.sdkey.exception.SDKeyException;

public class SMS4Soft {

	public static byte[] sms4EncryptECB(byte[] key,byte[] inData) throws DeviceException{
		SWJAPI swjapi = new SWJAPI();
		try {
			return swjapi.JNI_SM4EncryptSoft(SDKey.ALG_MOD_ECB, key, null, inData);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), e.getErrMsg());
		}
	}
	
	public static byte[] sms4DecryptECB(byte[] key,byte[] inData) throws DeviceException{
		SWJAPI swjapi = new SWJAPI();
		try {
			return swjapi.JNI_SM4DecryptSoft(SDKey.ALG_MOD_ECB, key, null, inData);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), e.getErrMsg());
		}
	}
}
