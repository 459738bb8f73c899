/*
 * Returns length bytes from a new SecureRandom; any failure, such as a negative length, is
 * rethrown as a DeviceException with DEV_ERR_UNKNOW.
 */
package com.quatetix.smt.sdkey;

import com.quatetix.smt.api.DeviceApi;
import com.quatetix.smt.exception.DeviceException;

import java.security.SecureRandom;

public class GenRandomKey {
	
	public static byte[] gen(int length) throws DeviceException{
		try {
			byte[] key = new byte[length];
			SecureRandom random = new SecureRandom();
	        random.nextBytes(key);
	        return key;
		} catch (Exception e){
			throw new DeviceException(DeviceApi.DEV_ERR_UNKNOW,e.getMessage());
		}
	}

}
