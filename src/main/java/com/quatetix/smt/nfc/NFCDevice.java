/*
 * Implements DeviceApi over an Android NFC tag that supports ISO-DEP, taken from the intent that
 * reported the tag. Each supported operation checks its arguments, builds a command with
 * NFCCommand and sends it through opt. opt opens a fresh Iso7816.StdTag connection for every
 * command and closes it afterwards. A non-success status word becomes a DeviceException whose
 * error code is that status word. Certificates move in blocks of up to 255 bytes. SM4 operations
 * and PIN change always throw DEV_ERR_FUNCTION_NOT_SUPPORT, and login does not touch the card.
 */
package com.quatetix.smt.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.quatetix.smt.api.DeviceApi;
import com.quatetix.smt.debug.Debug;
import com.quatetix.smt.exception.DeviceException;
import com.quatetix.smt.sdkey.SM3Soft;
import com.quatetix.util.Bytes;
import com.quatetix.util.PrintUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class NFCDevice implements DeviceApi {

	/**
	 * Set once by the constructor and read by opt before every command; DEV_Logout sets it to
	 * null.
	 */
	private Tag tag = null;

	/**
	 * Only checks that the intent carries a tag and that the tag supports IsoDep; no connection is
	 * opened here, because opt connects separately for each command.
	 */
	public NFCDevice (Intent intent) throws DeviceException {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"intent does not contain EXTRA_TAG");
		}
		IsoDep iso = IsoDep.get(tag);
		if (iso == null) {
			throw new DeviceException(DEV_ERR_NFC_TAG_NOT_SUPPORT,"当前设备类型不是ISODep");
		}
		this.tag = tag;
	}

	/**
	 * The SM4 ECB and key-generation methods never reach the card; each one always throws.
	 */
	@Override
	public byte[] DEV_Sm4EncryptECB(byte[] key, byte[] indata)
			throws DeviceException {
		throw new DeviceException(DEV_ERR_FUNCTION_NOT_SUPPORT,"Nfc does not support this.");
	}

	@Override
	public byte[] DEV_Sm4DecryptECB(byte[] key, byte[] indata)
			throws DeviceException {
		throw new DeviceException(DEV_ERR_FUNCTION_NOT_SUPPORT,"Nfc does not support this.");
	}


	@Override
	public byte[] DEV_GenerateSM4Key() throws DeviceException {
		throw new DeviceException(DEV_ERR_FUNCTION_NOT_SUPPORT,"Nfc does not support this.");
		
	}

	/**
	 * The public key is sent first and the private key second, in two separate commands. If the
	 * second command fails, the first has already been sent. The method returns true only when
	 * both commands succeed; any failure throws from opt.
	 */
	@Override
	public boolean DEV_ImportEccKeyPair(byte[] pubKey, byte[] priKey)
			throws DeviceException {
		if(pubKey == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the pubKey can not be null");
		}
		if(pubKey.length != 64){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the pubKey length must be 64,but is "+pubKey.length);
		}
		if(priKey == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the priKey can not be null");
		}
		if(priKey.length != 32){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the priKey length must be 32,but is "+priKey.length);
		}
		byte[] cmd = NFCCommand.CMD_ImportECCPubKey(pubKey);
		opt(cmd,"ImportECCPubKey");
		cmd = NFCCommand.CMD_ImportECCPriKey(priKey);
		opt(cmd,"ImportECCPriKey");
		return true;
	}

	@Override
	public boolean DEV_ImportCertificate(String cert) throws DeviceException {
		if(cert == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the cert can not be null");
		}
		// The limit is 1024 * 1.5 = 1536 bytes. It is measured on the platform default charset
		// encoding, the same bytes that are then sent.
		if(cert.getBytes().length > 1024*1.5d){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the cert length must not more than 1.5k,but is "+cert.getBytes().length);
		}
		byte[] icert = cert.getBytes();
		// offset is the position of the current block within the certificate bytes and is passed
		// with each block. For example, a 600-byte certificate goes as 255 bytes at offset 0, 255
		// at offset 255 and 90 at offset 510, in steps 1 to 3.
		int offset = 0;
		int length = icert.length;
		int step = 0;
		// send the certificate in blocks of at most 255 bytes
		while(offset < length){
			step++;
			int len = 0 ;
			if(length - offset >= 255){
				len = 255;
			}else{
				len = length - offset;
			}
			byte[] certBlock = new byte[len];
			System.arraycopy(icert, offset, certBlock, 0, len);
			byte[] cmd = NFCCommand.CMD_ImportCertificate(offset, certBlock);
			offset += len;
			opt(cmd,"ImportCertificate [step "+step+"]");
		}
		return true;
	}

	/**
	 * The certificate is read in 255-byte requests at increasing offsets. When the card answers
	 * 6Cxx, the last byte gives the number of bytes actually left, and the same offset is
	 * requested again with that length. For a 600-byte certificate this gives 255 bytes at 0 and
	 * 255 at 255. The request at 510 fails with 6C5A, so it is retried for 0x5A = 90 bytes, and
	 * the loop then stops. The bytes are decoded with the default charset.
	 */
	@Override
	public String DEV_ExportCertificate() throws DeviceException {
		int offset = 0;
		int length = 255;
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		int step = 0;
		do{
			step++;
			byte[] cmd = NFCCommand.CMD_ExportCertificate(offset, length);
			try {
				byte[] block = opt(cmd,"ExportCertificate [step "+step+"]");
				PrintUtil.printWithHex(block);
				cert.write(block);
				offset += length;
				// The loop stops after any short block, or after a block fetched with a corrected
				// length, since only full 255-byte answers to full requests mean more data may
				// follow.
				if(block.length != 255 || length != 255){
					break;
				}
			} catch (DeviceException e) {
				// opt stores the status word as the error code. This drops the first four hex
				// characters of the big-endian text, leaving SW1SW2 for such a code.
				String code = Bytes.int2HexForBigEnd((int)e.getErrCode()).substring(4);
				if(code.startsWith("6C")){//说明最后剩余的字节数不满255字节
					// SW2 becomes the new length; for example, 6C5A gives 90.
					length = Bytes.hex2IntForBigEnd(code.substring(2));
					// continue jumps to the while condition without moving offset, so the same
					// block is asked for again. If SW2 is 00, the length is 0 and the loop ends.
					continue;
				}else{
					throw e;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Only the write into the in-memory stream can raise this.
				throw new DeviceException(DEV_ERR_UNKNOW,"append certificate error");
			}
		}while(length > 0);
		return new String(cert.toByteArray());
	}

	/**
	 * Accepts plaintext of 0 to 16 bytes with a 64-byte public key. The card's response data is
	 * returned as the ciphertext.
	 */
	@Override
	public byte[] DEV_ExtECCEncrypt(byte[] pubKey, byte[] indata)
			throws DeviceException {
		if(pubKey == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the pubKey can not be null");
		}
		if(pubKey.length != 64){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the pubKey length must be 64,but is "+pubKey.length);
		}
		if(indata == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the indata can not be null");
		}
		if(indata.length > 16){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the indata length must not more than 16,but is "+indata.length);
		}
		byte[] cmd = NFCCommand.CMD_ExtECCEncrypt(pubKey, indata);
		return opt(cmd,"ExtECCEncrypt");
	}
 
	/**
	 * The data is hashed in software with SM3Soft, passing null key and id, and only the hash goes
	 * to the card. The card's response bytes are returned as the signature.
	 */
	@Override
	public byte[] DEV_IntECCSign(byte[] indata) throws DeviceException {
		if(indata == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the indata can not be null");
		}
		byte[] hash = SM3Soft.sm3Soft(null, null, indata);
		byte[] cmd = NFCCommand.CMD_IntECCSign(hash);
		return opt(cmd,"IntECCSign");
	}

	/**
	 * true is the only value returned. A signature the card rejects comes back as a non-success
	 * status word, so opt throws instead of the method returning false.
	 */
	@Override
	public boolean DEV_ExtECCVerify(byte[] pubKey, byte[] indata, byte[] signature)
			throws DeviceException {
		if(pubKey == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the pubKey can not be null");
		}
		if(pubKey.length != 64){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the pubKey length must be 64,but is "+pubKey.length);
		}
		if(indata == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the indata can not be null");
		}
		if(signature == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the signature can not be null");
		}
		if(signature.length != 64){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the signature length must be 64,but is "+signature.length);
		}
		byte[] hash = SM3Soft.sm3Soft(null, null, indata);
		byte[] cmd = NFCCommand.CMD_ExtECCVerify(pubKey, hash, signature);
		opt(cmd,"ExtECCVerify");
		return true;
	}

	@Override
	public byte[] DEV_IntECCDecrypt(byte[] cipher)
			throws DeviceException {
		if(cipher == null){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the cipher can not be null");
		}
		// The cipher must be at least 97 bytes; exactly 96 bytes is rejected.
		if(cipher.length < 96+1){
			throw new DeviceException(DEV_ERR_INVALID_PARAMETER,"the cipher length must more than 96,but is "+cipher.length);
		}
		byte[] cmd = NFCCommand.CMD_IntECCDecrypt(cipher);
		return opt(cmd,"IntECCDecrypt");
	}

 
	
	/**
	 * The PIN is ignored and nothing is sent to the card; the result is always 1.
	 */
	@Override
	public int DEV_Login(String pin) throws DeviceException {
		return 1;
	}

	@Override
	public int DEV_ChangePin(String pin,String newPin) throws DeviceException {
		throw new DeviceException(DEV_ERR_FUNCTION_NOT_SUPPORT,"Nfc does not support this.");
	}

	/**
	 * Only drops the tag reference that opt reads and requests garbage collection; no command is
	 * sent.
	 */
	@Override
	public void DEV_Logout() throws DeviceException {
		tag = null;
		System.gc();
	}

	@Override
	public String DEV_GetDeviceNum() throws DeviceException {
		// A fixed value that is not read from the card.
		return "123456";
	}
	
	/**
	 * Shared transport for every card command. A connect failure is reported as
	 * DEV_ERR_KEY_INVALID, asking the user to hold the card closer. On success, the response data
	 * is returned. Otherwise the status word is thrown as the error code, which
	 * DEV_ExportCertificate relies on for 6Cxx. The finally block closes the connection on every
	 * path and ignores errors on close.
	 */
	private byte[] opt(byte[] cmd,String optName) throws DeviceException{
		IsoDep iso = IsoDep.get(tag);
		if (iso == null) {
			throw new DeviceException(DEV_ERR_NFC_TAG_NOT_SUPPORT,"当前设备类型不是ISODep");
		}
		Iso7816.StdTag device = new Iso7816.StdTag(iso);
		try {
			device.connect();
		} catch (IOException e) {
			throw new DeviceException(DEV_ERR_KEY_INVALID,"连接NFC卡失败,请贴近NFC卡.");
		}
		try{
			Debug.printInfo(optName+" start...");
			Iso7816.Response resp = device.cryptOption(cmd);
			// Logs only the first four bytes of the command, the ISO 7816 header. Arrays.copyOf
			// pads with zeros if the command is shorter.
			System.out.println("cmd:"+Bytes.bytes2Hex(Arrays.copyOf(cmd, 4)));
			System.out.println("response:"+resp.getSw12String());
			System.out.println("response.length:"+resp.getBytes().length);
			if(resp.isOkey()){
				Debug.printInfo(optName+" OK.");
				return resp.getBytes();
			}else{
				throw new DeviceException(resp.getSw12(), 
						"NFC "+optName+" error:\n"+Bytes.bytes2Hex(Arrays.copyOf(cmd, 4)));
			}
		} catch (DeviceException e){
			throw new DeviceException(e.getErrCode(), e.getErrMsg());
		} catch (Exception e) {
			throw new DeviceException(DEV_ERR_UNKNOW,e.getMessage());
		} finally {
			try {
				device.close();
			} catch (IOException e) {}
		}
	}

}
