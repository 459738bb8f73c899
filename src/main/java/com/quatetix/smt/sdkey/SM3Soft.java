/*
 * Computes a hash in software through a new SWJAPI per call; callers in this code pass null for
 * both pubKey and id.
 */
package com.quatetix.smt.sdkey;

import com.quatetix.smt.exception.DeviceException;
import com.quatetix.smt.sdkey.exception.SDKeyException;

public class SM3Soft {

	/**
	 * 国密SM3算法软件实现
	* @param pubKey 公钥
	* @param id id,若无id,传入null
	* @param indata 待计算的摘要数据
	* @return 杂凑（HASH）
	* @throws DeviceException
	 */
	public static byte[] sm3Soft(byte[] pubKey,byte[] id,byte[] indata) throws DeviceException{
		SWJAPI swjapi = new SWJAPI();
		try {
			// The native call takes id before pubKey, the reverse of this method's own parameter
			// order.
			return swjapi.JNI_SM3HashSoft(id, pubKey, indata);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), e.getErrMsg());
		}
	}
}
