/*
 * Implements DeviceApi in software over a PFX file instead of a card. The constructor reads the
 * file into pfxData and stores the given password. DEV_Login parses pfxData with the PIN into a
 * PfxUtil that supplies the certificate and private key, and DEV_Logout drops both. Cryptographic
 * work goes to SMS4Soft, SM2Soft and SM3Soft, and failures are rethrown as DeviceException with a
 * DEV_ERR code. Import and PIN-change methods always throw DEV_ERR_FUNCTION_NOT_SUPPORT.
 */
package com.quatetix.smt.soft;

import com.quatetix.smt.api.DeviceApi;
import com.quatetix.smt.debug.Debug;
import com.quatetix.smt.exception.DeviceException;
import com.quatetix.smt.exception.SMTException;
import com.quatetix.smt.sdkey.SM2Soft;
import com.quatetix.smt.sdkey.SM3Soft;
import com.quatetix.smt.sdkey.SMS4Soft;
import com.quatetix.smt.util.PfxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;



public class SoftDevice implements DeviceApi {

	/**
	 * The constructor and DEV_Login both set password, so checks on it pass from construction
	 * until DEV_Logout; pfxUtil stays null until DEV_Login succeeds.
	 */
	private byte [] pfxData = null;
	private String password = null;
	private PfxUtil pfxUtil = null;

	/**
	 * Fails fast on an empty path, an empty password or a missing file before any read, each with
	 * its own error code.
	 */
	public SoftDevice(String pfxFilePath, String password)
			throws DeviceException {
		if (pfxFilePath == null || pfxFilePath.length() == 0) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"PFX file path can not be null");
		}
		if (password == null || password.length() == 0) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"PFX password can not be null");
		}
		File file = new File(pfxFilePath);
		if (!file.exists()) {
			throw new DeviceException(DEV_ERR_NOFILE,
					"PFX file is not exist");
		}
		// Any failure while reading is wrapped as DEV_ERR_UNKNOW with the underlying message
		// appended.
		try {
			FileInputStream inStream = new FileInputStream(file);
			pfxData = new byte[inStream.available()];
			inStream.read(pfxData);
			inStream.close();
		} catch (Exception e) {
			throw new DeviceException(DEV_ERR_UNKNOW,
					"Read Pfx file error:" + e.getMessage());
		}
		this.password = password;
	}

	public byte[] DEV_Sm4EncryptECB(byte[] key, byte[] indata) throws DeviceException{
		if(password==null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN, "User Not Login,Please Login First.");
		}
		try {
			return SMS4Soft.sms4EncryptECB(key,indata);
		} catch (Exception e) {
			throw new DeviceException(DEV_ERR_UNKNOW, e.getMessage());
		}
	}

	public byte[] DEV_Sm4DecryptECB(byte[] key, byte[] indata) throws DeviceException{
		if(password==null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN, "User Not Login,Please Login First.");
		}
		try {
			
			return SMS4Soft.sms4DecryptECB(key,indata);
			
		} catch (Exception e) {
			throw new DeviceException(DEV_ERR_UNKNOW,
					"SM4 decrypt error:" + e.getMessage());
		}
	}

	public byte[] DEV_GenerateSM4Key() throws DeviceException{
		if(password==null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,"User Not Login,Please Login First.");
		}
		byte[] random = null;
		try{
			SecureRandom sr = new SecureRandom();
			// Sixteen seed bytes give a 128-bit SM4 key.
			random = sr.generateSeed(16);
		}catch(Exception e){
			throw new DeviceException(DEV_ERR_UNKNOW,"Generate Key Error:\n"+e.getMessage());
		}
		return random;
	}

	public boolean DEV_ImportEccKeyPair(byte[] pubKey, byte[] priKey) throws DeviceException{
		throw new DeviceException(DEV_ERR_FUNCTION_NOT_SUPPORT,
				"PFX does not support this.");
	}

	public boolean DEV_ImportCertificate(String cert) throws DeviceException{
		throw new DeviceException(DEV_ERR_FUNCTION_NOT_SUPPORT,
				"PFX does not support this.");
	}

	public String DEV_ExportCertificate() throws DeviceException{
		// This tests pfxUtil rather than password, so it needs DEV_Login and not just
		// construction.
		if(pfxUtil==null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,
					"User Not Login,Please Login First.");
		}
		try {
			return this.pfxUtil.getCertificate();
		} catch (SMTException e) {
			throw new DeviceException(DEV_ERR_UNKNOW,
					"Export Certificate Error:" + e.getMessage());
		}
	}
	public byte[] DEV_ExtECCEncrypt(byte[] pubKey, byte[] indata)
			throws DeviceException {
		if(password==null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,
					"User Not Login,Please Login First.");
		}
		// pubKey must be exactly 64 bytes; an empty indata array passes, since only null or
		// lengths above 32 are rejected.
		if (pubKey == null || pubKey.length != 64) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"Public Key length error,must be 64");
		}
		if (indata == null || indata.length > 32) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"The indata length must be 1-32");
		}

		try {

			return SM2Soft.sm2EncryptSoft(pubKey, indata);

		} catch (Exception e) {
			throw new DeviceException(DEV_ERR_UNKNOW,
					"SM2 Encrypt Error:" + e.getMessage());
		}
	}

	public byte[] DEV_IntECCSign(byte[] indata) throws DeviceException {
		if(password==null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,
					"User Not Login,Please Login First.");
		}
		if (indata == null) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"The indata length must not be null");
		}
		try {
			// The message is hashed with SM3 using a null ID and public key, and the digest is
			// then signed. Before DEV_Login pfxUtil is null, and the resulting exception is caught
			// here and reported as DEV_ERR_UNKNOW.
			byte[] hash= SM3Soft.sm3Soft(null,null,indata);
			 byte[] priKey=this.pfxUtil.getPrivateKey();
			return SM2Soft.sm2SignSoft(priKey, hash);
		} catch (Exception e) {
			throw new DeviceException(DEV_ERR_UNKNOW, "ECC Sign Error:"
					+ e.getMessage());
		}
	}

	public boolean DEV_ExtECCVerify(byte[] pubKey, byte[] indata, byte[] signature)
			throws DeviceException {
		if(password==null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,
					"User Not Login,Please Login First.");
		}
	    Debug.printDebug("pfx gongyao:",pubKey);

		if (pubKey == null || pubKey.length != 64) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"Public Key length error,must be 64");
		}
		if (indata == null) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"The indata length must not be null");
		}
		if (signature == null || signature.length != 64) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"The signature length error,must be 64");
		}
		// This uses the same null-ID SM3 digest as DEV_IntECCSign, so both sides hash the data
		// identically.
		byte[] hash = SM3Soft.sm3Soft(null, null, indata);
		try {
			Integer result = SM2Soft.sm2VerifySoft(pubKey, hash, signature);
			// A result of 0 means valid; any other value yields false rather than an exception.
			return result == 0 ? true : false;
		} catch (Exception e) {
			throw new DeviceException(DEV_ERR_UNKNOW,
					"ECC Verify Singature Error:" + e.getMessage());
		}
	}

	public byte[] DEV_IntECCDecrypt(byte[] cipher) throws DeviceException {
		if(password==null){
			throw new DeviceException(DEV_ERR_USER_NOT_LOG_IN,
					"User Not Login,Please Login First.");
		}
		// Ciphertext must be longer than 96 bytes: 97 is accepted, 96 is rejected.
		if (cipher == null || cipher.length <= 96) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"The Cipher length error,must not be null");
		}
		try {
			// As in signing, this depends on pfxUtil from DEV_Login; without it the failure is
			// reported as DEV_ERR_UNKNOW.
			byte[] priKey=this.pfxUtil.getPrivateKey();

			return SM2Soft.sm2DecryptSoft(priKey, cipher);
		} catch (Exception e) {
			throw new DeviceException(DEV_ERR_UNKNOW,
					"ECC Decrypt Error:" + e.getMessage());
		}

	}

	public int DEV_Login(String pin) throws DeviceException {
		if (pin == null || pin.length() == 0) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,
					"Pin can not be null");
		}
		try {
			// Both fields are assigned only after PfxUtil parses successfully, so a failing PIN
			// leaves the previous state as it was; success always returns 1.
			this.pfxUtil = new PfxUtil(this.pfxData, pin);
			this.password = pin;
		} catch (SMTException smtE) {
			throw new DeviceException(DEV_ERR_UNKNOW,
					smtE.getMessage());
		}
		return 1;
	}

	public int DEV_ChangePin(String pin, String newPin)throws DeviceException {
		throw new DeviceException(DEV_ERR_FUNCTION_NOT_SUPPORT,
				"PFX does not support this.");
	}

	public void DEV_Logout() throws DeviceException {
		// Clearing both fields makes later operations fail with DEV_ERR_USER_NOT_LOG_IN until the
		// next DEV_Login; System.gc only requests a collection.
		if(this.pfxUtil!=null){
			this.pfxUtil=null;
		}
		if(this.password!=null){
			this.password=null;
		}
		System.gc();
	}

	/**
	 * Returns the stored password value: the PIN after login, the constructor password before it,
	 * and null after DEV_Logout.
	 */
	@Override
	public String DEV_GetDeviceNum() throws DeviceException {
		return this.password;
	}

}
