/*
 * Implements DeviceApi through SWJAPI native calls on a card handle, as a single shared instance
 * from getInstance. DEV_Login opens the card, logs in, and stores the first container's alias in
 * CONNAME. api and hKey form the session that every crypto method needs, and without one those
 * methods throw DEV_ERR_USER_NOT_LOG_IN. SM4 work runs in software through SMS4Soft, and signing
 * and verification hash the data with SM3Soft first. DEV_Logout and DEV_GetDeviceNum both close
 * the session, so a new login is needed afterwards.
 */
package com.quatetix.smt.sdkey;

import com.quatetix.smt.api.DeviceApi;
import com.quatetix.smt.exception.DeviceException;
import com.quatetix.smt.sdkey.exception.SDKeyException;
import com.quatetix.util.Bytes;
import com.quatetix.util.encoders.Base64;

import java.util.Vector;

public class SDKey implements DeviceApi{
	
	/**
	 * Values repeat across groups (ALG_MD2, ALG_DES, ALG_MOD_ECB and PADDING_TYPE_PKCS5 are all
	 * 1), so each constant is meaningful only within its own group.
	 */
	public static final int AT_KEYEXCHANGE = 1;	
	public static final int AT_SIGNATURE = 2;	
	public static final int ALG_MD2 = 1;
	public static final int ALG_MD5 = 2;
	public static final int ALG_SHA1 = 3;
	public static final int ALG_SSF33 = 4;
	public static final int ALG_DES = 1;			
	public static final int ALG_3DES = 2;
	public static final int ALG_AES = 3;
	public static final int ALG_SM1 = 5;
	public static final int PIN_TYPE_USER = 0;
	public static final int PIN_TYPE_ADMIN = 1;
	
    public static final int ALG_SM3 = 4;  // 计算sm3摘要
    public static final int ALG_SM4 = 6;  // SM4 分组密码算法
    public static final int ALG_MOD_ECB = 0x01; // 分组密码MOD
    public static final int ALG_MOD_CBC = 0x02; // 分组密码MOD
    public static final int PADDING_TYPE_NONE = 0x00;
	public static final int PADDING_TYPE_PKCS5 = 0x01;
	
	/**
	 * A null api means no open session; hKey holds the handle from JNI_OpenCard and goes back to 0
	 * whenever the session is closed.
	 */
	private SWJAPI api = null;
	protected long hKey;//密码卡句柄
	/**
	 * This field is static and set only by DEV_Login. Logout does not clear it, so it keeps the
	 * alias from the last login.
	 */
	private static byte[] CONNAME = null;
	/**
	 * Passed as the key-use argument to every container operation: import, export, sign and
	 * decrypt.
	 */
	private static final int KEYUSE = 2; //0或1：密钥交换签名，2：数字签名
	
	private static volatile SDKey instance = null;
	 
	private SDKey() {
		System.out.println("create a SDKey instance");  
    }  

    /**
     * Uses double-checked creation on the volatile field, locking on the SWJAPI.class monitor.
     * Calls after the first only print a message and return the same object.
     */
    public static SDKey getInstance() {  
        if (instance == null) {  
            synchronized (SWJAPI.class) {  
                if (instance == null) {  
                    instance = new SDKey();  
                }  
            }  
        }else{
        	System.out.println("the instance has been created,doesn't to be created once more.");
        }
        return instance;  
    }

	/**
	 * The session check only gates access; the 16-byte key and the data are encrypted in software
	 * by SMS4Soft, not on the card.
	 */
	@Override
	public byte[] DEV_Sm4EncryptECB(byte[] key, byte[] indata)
			throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		if(key == null || key.length != 16){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"Key length error,must be 16");
		}
		try {
			return SMS4Soft.sms4EncryptECB(key, indata);
		} catch (DeviceException e) {
			throw new DeviceException(e.getErrCode(), e.getErrMsg());
		}
	}

	@Override
	public byte[] DEV_Sm4DecryptECB(byte[] key, byte[] indata)
			throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		// Unlike encryption, the key length is not checked here and is left to SMS4Soft.
		try {
			return SMS4Soft.sms4DecryptECB(key, indata);
		} catch (DeviceException e) {
			throw new DeviceException(e.getErrCode(), e.getErrMsg());
		}
	}

	@Override
	public byte[] DEV_GenerateSM4Key() throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		try {
			// Asks the card for 16 random bytes through the open handle.
			return api.JNI_GetRandom(hKey, 16);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(),"Generate Key Error:\n"+ e.getErrMsg());
		}
	}

	@Override
	public boolean DEV_ImportEccKeyPair(byte[] pubKey, byte[] priKey)
			throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		if(pubKey == null || pubKey.length != 64){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"Public Key length error,must be 64");
		}
		if(priKey == null || priKey.length != 32){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"Private Key length error,must be 32");
		}
		try {
			int rv = api.JNI_ImportECCKeyPair(hKey, CONNAME, KEYUSE, pubKey, priKey);
			// A native result of 0 maps to true and anything else to false; native errors throw
			// instead.
			return rv == 0 ? true : false;
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), "Import ECC Key Pair Err:"+ e.getErrMsg());
		}
	}

	@Override
	public boolean DEV_ImportCertificate(String cert) throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		if(cert == null || cert.length() == 0){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"The Certificate can not be null");
		}
		try {
			// The certificate arrives as Base64 text and is decoded to bytes before import;
			// DEV_ExportCertificate does the reverse.
			return api.JNI_ImportCertificate(hKey, CONNAME, KEYUSE, Base64.decode(cert));
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), "Import Certificate Error:"+ e.getErrMsg());
		}
	}

	@Override
	public String DEV_ExportCertificate() throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		byte[] cert;
		try {
			cert = api.JNI_ExportCertificate(hKey, CONNAME, KEYUSE);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), "Export Certificate Error:"+ e.getErrMsg());
		}
		return new String(Base64.encode(cert));
	}

	@Override
	public byte[] DEV_ExtECCEncrypt(byte[] pubKey, byte[] indata)
			throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		if(pubKey == null || pubKey.length != 64){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"Public Key length error,must be 64");
		}
		// Accepts 0 to 32 bytes of input data, empty included.
		if(indata == null || indata.length > 32){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"The indata length must be 1-32");
		}
		try {
			return api.JNI_ExtEccEncrypt(hKey, pubKey, indata);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), "ECC Encrypt Error:"+ e.getErrMsg());
		}
	}

	@Override
	public byte[] DEV_IntECCSign(byte[] indata) throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		if(indata == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"The indata length must not be null");
		}
		try {
			// Only the SM3 hash of indata is signed, with the container's key selected by CONNAME
			// and KEYUSE.
			byte[] hash = SM3Soft.sm3Soft(null, null, indata);
			return api.JNI_EccSign(hKey, CONNAME, KEYUSE, hash);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), "ECC Sign Error:"+ e.getErrMsg());
		}
	}

	@Override
	public boolean DEV_ExtECCVerify(byte[] pubKey, byte[] indata, byte[] signature)
			throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		if(pubKey == null || pubKey.length != 64){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"Public Key length error,must be 64");
		}
		if(indata == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"The indata length must not be null");
		}
		if(signature == null || signature.length != 64){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"The signature length error,must be 64");
		}
		byte[] hash = SM3Soft.sm3Soft(null, null, indata);
		int rv;
		try {
			rv = api.JNI_ExtEccVerify(hKey , pubKey , hash, signature);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), "ECC Verify Singature Error:"+ e.getErrMsg());
		}
		// A rejected signature gives a non-zero native result and therefore false; only native
		// errors throw.
		if(rv==0){
			return true;
		}
		return false;
	}

	@Override
	public byte[] DEV_IntECCDecrypt(byte[] cipher) throws DeviceException {
		if(api == null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		// The cipher must be longer than 96 bytes.
		if(cipher == null || cipher.length <= 96){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"The Cipher length error,must not be null");
		}
		try {
			return api.JNI_EccDecrypt(hKey, cipher, KEYUSE, CONNAME);
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), "ECC Decrypt Error:"+ e.getErrMsg());
		}
	}

	/**
	 * Any open session is closed first, so each login starts from a fresh handle. The PIN is
	 * treated as hex text and decoded to bytes. rv from JNI_Login is returned unchanged once a
	 * container has been found.
	 */
	@Override
	public int DEV_Login(String pin) throws DeviceException {
		if(pin == null || pin.length() == 0){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"The pin must not be null.");
		}
		if(api !=null){
			try {
				api.JNI_CloseCard(hKey);
			} catch (SDKeyException e) {}
			api = null;
			hKey = 0;
		}
		try {
			api = new SWJAPI();
			hKey = api.JNI_OpenCard();
			int rv = api.JNI_Login(hKey, SDKey.PIN_TYPE_USER, Bytes.hex2Bytes(pin));
			Vector<?> comms = api.JNI_GetList(hKey, 1);
			// With no containers listed, there is no name for key operations, so the login is
			// reported as failed.
			if(comms.size() <=0){
				throw new DeviceException(DEV_ERR_NOTEXSIT_CONTAINER,"设备中没有枚举到容器");
			}
			// the first container found is used for all key operations
			CertInfo certInfo = (CertInfo) comms.elementAt(0);
			CONNAME = certInfo.getAlias().getBytes();
			return rv;
		} catch (SDKeyException e) {
			// Clearing api makes every other method report that no user is logged in.
			api = null;
			throw new DeviceException(e.getErrNo(),"Login Error:" + e.getErrMsg());
		}
	}

	/**
	 * newPin must be 2 to 16 characters long. A session is opened if none exists, then the old PIN
	 * is checked by logging in. The change is attempted only when that login returns 1; otherwise
	 * the login result is returned. The session is left open afterwards.
	 */
	@Override
	public int DEV_ChangePin(String pin,String newPin) throws DeviceException {
		if(pin == null || pin.length() == 0){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"The pin must not be null.");
		}
		if(newPin == null || newPin.length() < 2|| newPin.length() > 16){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"The newPin must be 2-16.");
		}
		if(api == null){
			try {
				api = new SWJAPI();
				hKey = api.JNI_OpenCard();
			} catch (SDKeyException e) {
				api = null;
				throw new DeviceException(e.getErrNo(),"OpenCard Error:" + e.getErrMsg());
			}
		}
		int rv = 0;
		try {
			rv = api.JNI_Login(hKey , SDKey.PIN_TYPE_USER , Bytes.hex2Bytes(pin));
		} catch(SDKeyException e){
			throw new DeviceException(e.getErrNo(),"Login Error:" + e.getErrMsg());
		}
		if(rv == 1){
			try {
				// The native result is narrowed to int and returned in place of the login result.
				rv = (int) api.JNI_ChangeUserPinJNI(hKey, Bytes.hex2Bytes(pin), Bytes.hex2Bytes(newPin));
			} catch (SDKeyException e) {
				throw new DeviceException(e.getErrNo(), "Change User Pin Error:"+ e.getErrMsg());
			}
		}
		return rv;
	}

	@Override
	public void DEV_Logout() throws DeviceException {
		if(api !=null){
			try {
				api.JNI_CloseCard(hKey);
			} catch (SDKeyException e) {}
			api = null;
			hKey = 0;
		}
	}

	/**
	 * Any current session is closed, a fresh one is opened just to read parameter 2, and that one
	 * is closed too. After this call, api is null and the user must log in again.
	 */
	@Override
	public String DEV_GetDeviceNum() throws DeviceException {
		try {
			this.DEV_Logout();
			if(api == null){
				api = new SWJAPI();
				hKey = api.JNI_OpenCard();
			}
			String serialNum = api.JNI_GetBJCAKeyParam(hKey, 2); 
			try {
				api.JNI_CloseCard(hKey);
			} catch (SDKeyException e) {}
			api = null;
			hKey = 0;
			return serialNum;
		} catch (SDKeyException e) {
			throw new DeviceException(e.getErrNo(), "Get key param Error:"+ e.getErrMsg());
		}
	}
}
