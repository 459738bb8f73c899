/*
 * Implements the SMT API on one DeviceApi, picked by the static getInstance overloads: a CcoreCard
 * hardware card, an NFCDevice built from an Intent, or a SoftDevice loaded from a PFX file. Every
 * constructor creates the device first and then calls init, which logs in with the device number,
 * builds the Cmmand that talks to the key server and sets up the certificate stores. The server
 * then supplies call keys, peers' certificates and renewed PFX data, while SMS4Soft, SM3Soft and
 * the device's SM2 operations do the encryption, envelopes and signatures. SMT_Encrypt and
 * SMT_Decrypt work only after SMT_GetKey has stored a key.
 */
package com.quatetix.smt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.quatetix.smt.api.DeviceApi;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.debug.Debug;
import com.quatetix.smt.exception.DeviceException;
import com.quatetix.smt.exception.SMTException;
import com.quatetix.smt.guoxin.CcoreCard;
import com.quatetix.smt.nfc.NFCDevice;
import com.quatetix.smt.sdkey.GenRandomKey;
import com.quatetix.smt.sdkey.SM3Soft;
import com.quatetix.smt.sdkey.SMS4Soft;
import com.quatetix.smt.socket.Cmmand;
import com.quatetix.smt.soft.SoftDevice;
import com.quatetix.smt.store.ContactsCertificateStore;
import com.quatetix.smt.store.ServerCertificateStore;
import com.quatetix.smt.util.CertUtil;
import com.quatetix.smt.util.PfxUtil;
import com.quatetix.util.Bytes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMTFactory implements SMTApi {

	/**
	 * Active key device; SMT_UpdateUserCert replaces it for soft certificates, and it is also
	 * handed to cmmand, so the two must stay in step.
	 */
	private DeviceApi device = null;
	/**
	 * Set only by the PFX constructor; SMT_UpdateUserCert overwrites this file and reloads it with
	 * password.
	 */
	private String pfxFilePath = null;
	private String password = null;
	/**
	 * Set true by init once the login succeeds; every constructor runs init before returning, so
	 * it is true on any built instance.
	 */
	private boolean hasVryPin = false;
	/**
	 * Session key stored by SMT_GetKey; null until then, and SMT_Encrypt and SMT_Decrypt throw
	 * ERR_CALL_KEY_IS_NULL while it is.
	 */
	private byte[] key;
	/**
	 * Server command channel created in init; the call key, user certificate and certificate
	 * update requests all go through it.
	 */
	private Cmmand cmmand = null;
	/**
	 * Protocol version byte passed as the first argument of every Cmmand request.
	 */
	private byte version = 0x01;

	private SMTFactory(Context context, String serverAddr, int serverPort)
			throws SMTException {

		// 1.硬证书设备实例化
		device = new CcoreCard();
		// 2.数字证书管理引擎初始化
		init(context, serverAddr, serverPort);
	}

	private SMTFactory(Context context, String pfxFilePath, String password,
			String serverAddr, int serverPort) throws SMTException {
		// 1.软证书设备实例化
		try {
			// With no path given, the first .pfx that getPfxPath finds under /mnt is used; if none
			// is found the constructor fails with DEV_ERR_NOFILE before init runs.
			if (pfxFilePath == null)
				pfxFilePath = getPfxPath();
			if (pfxFilePath == null)
				throw new SMTException(DeviceApi.DEV_ERR_NOFILE, "没有查找到PFX文件");

			device = new SoftDevice(pfxFilePath, password);
			this.pfxFilePath = pfxFilePath;
			this.password = password;

		} catch (DeviceException e) {
			// Device errors are rewrapped keeping their code and message, the pattern used
			// throughout this class.
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
		// 2.数字证书管理引擎初始化
		init(context, serverAddr, serverPort);
	}

	/**
	 * Soft-certificate entry point; pfxFilePath may be null to search /mnt instead.
	 */
	public static SMTApi getInstance(String pfxFilePath, String password,
			Context context, String serverAddr, int serverPort)
			throws SMTException {

		return new SMTFactory(context, pfxFilePath, password, serverAddr,
				serverPort);
	}

	public static SMTApi getInstance(Context context, String serverAddr,
			int serverPort) throws SMTException {
		// Hardware card entry point, backed by CcoreCard.
		return new SMTFactory(context, serverAddr, serverPort);
	}

	// /NFC设备初始化构造函数
	private SMTFactory(Context context, Intent intent, String serverAddr,
			int serverPort) throws SMTException {

		// 1.NFC硬证书设备实例化
		try {
			device = new NFCDevice(intent);
		} catch (DeviceException e) {
			e.printStackTrace();
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
		// 2.数字证书管理引擎初始化
		init(context, serverAddr, serverPort);
	}

	/*
	 * NFC设备初始化
	 */
	public static SMTApi getInstance(Context context, Intent intent,
			String serverAddr, int serverPort) throws SMTException {
		// NFC entry point; the Intent goes to NFCDevice, and a DeviceException there is printed
		// and rethrown as SMTException.
		return new SMTFactory(context, intent, serverAddr, serverPort);
	}

	/*
	 * 设置是否验签
	 */
	public void setSign(boolean sign){
		// Forwards the flag to cmmand; without a cmmand the call does nothing.
		if(cmmand != null){
			cmmand.setSign(sign);
		}		
	}
	/*
	 * 通用初始化
	 */
	private void init(Context context, String serverAddr, int serverPort)
			throws SMTException {

		// Stops before any login if a constructor left device unset.
		if (device == null) {
			throw new SMTException(ERR_UNKNOW,
					"DeviceApi is null");
		}
		int rv;
		// 2.数字证书管理引擎初始化
		try {
			// The device number is passed as the login PIN.
			String pin = device.DEV_GetDeviceNum();
			rv = device.DEV_Login(pin);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}

		// Only 1 counts as success; any other value fails, and its negation is shown as the
		// remaining count, e.g. rv = -3 reports 3 left.
		if (rv != 1) {
			throw new SMTException(ERR_PIN, "验证硬件设备口令错误:"
					+ "还剩" + (-rv));
		}
		hasVryPin = true;

		// 3.命令套接字命令体
		cmmand = new Cmmand(serverAddr, serverPort, device);

		// Store setup failures are only printed, so construction still succeeds; SMT_GetCert later
		// reads ContactsCertificateStore.
		try {
			ServerCertificateStore.getInstance(context);
		} catch (SMTException e) {
			System.out.println("ServerCertificateStore initlize error:" + e);
		}
		try {
			ContactsCertificateStore.getInstance(context);
		} catch (SMTException e) {
			System.out.println("ContactsCertificateStore initlize error:" + e);
		}

		// On API levels above 9, permits all operations, such as network or disk access, on the
		// thread that built this object; the policy applies to that thread only.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}

	@Override
	public byte[] SMT_Decrypt(byte[] indata) throws SMTException {
		// ECB decryption with the session key from SMT_GetKey; it reverses SMT_Encrypt only when
		// both sides hold the same key.
		if (key == null) {
			throw new SMTException(ERR_CALL_KEY_IS_NULL,
					"The Call Key is NULL,Please GetKey Fisrt.");
		}

		try {
			return SMS4Soft.sms4DecryptECB(key, indata);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
	}

	@Override
	public byte[] SMT_Encrypt(byte[] indata) throws SMTException {
		if (key == null) {
			throw new SMTException(ERR_CALL_KEY_IS_NULL,
					"The Call Key is NULL,Please GetKey Fisrt.");
		}
		try {
			return SMS4Soft.sms4EncryptECB(key, indata);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
	}

	/**
	 * Builds signature, then SM2(randomKey), then SMS4(indata): a fresh 16-byte key encrypts the
	 * data, the peer's certificate public key wraps that key, and the local private key signs the
	 * result. SMT_ResolveDigitalEnvelope reverses these steps.
	 */
	@Override
	public byte[] SMT_GenDigitalEnvelope(byte[] indata, String calledNum)
			throws SMTException {
		// 取证书
		String calledCert = SMT_GetCert(calledNum);

		// 随机生成个16字节密钥
		byte[] randomKey;
		try {
			// A new key is drawn for every envelope, so no two envelopes share a data key.
			randomKey = GenRandomKey.gen(16);
		} catch (DeviceException e1) {
			throw new SMTException(e1.getErrCode(), e1.getErrMsg());
		}
		// 随机生成个密钥加密indata
		byte[] encdata;
		try {
			encdata = SMS4Soft.sms4EncryptECB(randomKey, indata);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}

		// 拿公钥
		byte[] pubkey;
		try {
			pubkey = CertUtil.getPublicKey(calledCert);
		} catch (SMTException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}

		// 用对方公钥加密随机生成的密钥
		byte[] cipher;
		try {
			cipher = device.DEV_ExtECCEncrypt(pubkey, randomKey);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}

		// The signed bytes are encdata first, then cipher, unlike the output order; the resolver
		// rebuilds this same order to verify.
		byte[] toSignData = new byte[encdata.length + cipher.length];
		System.arraycopy(encdata, 0, toSignData, 0, encdata.length);
		System.arraycopy(cipher, 0, toSignData, encdata.length, cipher.length);

		// 对加密后的数据和加密后的密钥用本地私钥签名
		byte[] signValue;
		try {
			signValue = device.DEV_IntECCSign(toSignData);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}

		byte[] envelop = new byte[signValue.length + cipher.length
				+ encdata.length];
		System.arraycopy(signValue, 0, envelop, 0, signValue.length);
		System.arraycopy(cipher, 0, envelop, signValue.length, cipher.length);
		System.arraycopy(encdata, 0, envelop, signValue.length + cipher.length,
				encdata.length);
		// 返回 签名 + 密钥密文 + 数据密文

		return envelop;
	}

	// Secret Messege Format
	// Byte[0:63] Caller SM2Sign(encdata + cipher) part 64bytes
	// Byte[64:175] SM2Enc(Secret sms4key) part 112bytes
	// Byte[176:xxx] sms4(plain Data) part where use encrypt
	// sms4key
	@Override
	public byte[] SMT_ResolveDigitalEnvelope(byte[] envelope, String callerNum)
			throws SMTException

	{
		// 取证书
		String callerCert = SMT_GetCert(callerNum);

		// Slices by the fixed sizes in the format note: for a 192-byte envelope, bytes 0-63 are
		// the signature, 64-175 the wrapped key and the last 16 the data. An envelope under 176
		// bytes gives a negative array size and throws NegativeArraySizeException.
		byte[] signature = new byte[64];
		byte[] cipher = new byte[112];
		byte[] encdata = new byte[envelope.length - 64 - 112];
		System.arraycopy(envelope, 0, signature, 0, 64);
		System.arraycopy(envelope, 64, cipher, 0, 112);
		System.arraycopy(envelope, 64 + 112, encdata, 0, encdata.length);

		byte[] pubkey;
		try {
			pubkey = CertUtil.getPublicKey(callerCert);
		} catch (SMTException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}

		byte[] toSignData = new byte[encdata.length + cipher.length];
		System.arraycopy(encdata, 0, toSignData, 0, encdata.length);
		System.arraycopy(cipher, 0, toSignData, encdata.length, cipher.length);

		boolean verifyed;
		try {
			// Verified with the caller's public key before anything is decrypted; a failed check
			// throws ERR_UNKNOW and the key is never unwrapped.
			verifyed = device.DEV_ExtECCVerify(pubkey, toSignData, signature);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
		if (!verifyed) {
			throw new SMTException(ERR_UNKNOW,
					"Verify Caller Singature Error");
		}
		byte[] randomKey;
		try {
			// The local private key recovers the random key that the sender wrapped with this
			// side's public key.
			randomKey = device.DEV_IntECCDecrypt(cipher);
			Debug.printInfo("内部SM2私钥解密：");
			Debug.printDebug("SM2密文", cipher);
			Debug.printInfo("解密保密短信息：");
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}

		try {

			return SMS4Soft.sms4DecryptECB(randomKey, encdata);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
	}

	// <summary>
	// 更新用户证书：软证书写回PFX文件，硬件设备导入新的密钥对和证书
	// </summary>
	@Override
	public void SMT_UpdateUserCert(String phoneNum) throws SMTException {

		// Gets the renewed PFX bytes from the server before touching the device.
		byte[] pfx = SMT_UpdatePfx(phoneNum);

		if (device instanceof SoftDevice) {
			try {
				File file = new File(pfxFilePath);
				// Truncates and rewrites the PFX file in place; the new SoftDevice then reads it
				// back with the stored password.
				FileOutputStream out = new FileOutputStream(file, false);
				out.write(pfx);
				out.close();

				// 关闭原有设备，创建新设备
				device = null;
				device = new SoftDevice(pfxFilePath, password);
				// Cmmand keeps its own device reference, so it must be pointed at the new device
				// or it would keep using the old one.
				cmmand.setDevice(device);
				// 证书刷新后重新验证密码
				if (hasVryPin)
					device.DEV_Login(phoneNum);
			} catch (DeviceException e) {
				throw new SMTException(e.getErrCode(), e.getErrMsg());
			} catch (Exception e) {
				throw new SMTException(ERR_PFX_LOAD, e.getMessage());
			}
		} else {

			// Hardware path: the key pair is imported first and the certificate only after that
			// succeeds; a false result from either step throws ERR_UNKNOW.
			PfxUtil pfxUtil = new PfxUtil(pfx, phoneNum);
			boolean imported = false;
			// update local keypair

			try {
				byte[] publicKey = pfxUtil.getPublicKey();
				byte[] privateKey = pfxUtil.getPrivateKey();
				imported = device.DEV_ImportEccKeyPair(publicKey, privateKey);
			} catch (SMTException e) {
				throw new SMTException(e.getErrCode(), e.getErrMsg());
			} catch (DeviceException e1) {
				throw new SMTException(e1.getErrCode(), e1.getErrMsg());
			}

			if (!imported) {
				throw new SMTException(ERR_UNKNOW,
						"importEccKeyPair Error");
			}
			// update local cert
			try {
				String certiticate = pfxUtil.getCertificate();
				imported = device.DEV_ImportCertificate(certiticate);
			} catch (SMTException e) {
				throw new SMTException(e.getErrCode(), e.getErrMsg());
			} catch (DeviceException e1) {
				throw new SMTException(e1.getErrCode(), e1.getErrMsg());
			}
			if (!imported) {
				throw new SMTException(ERR_UNKNOW,
						"importCertificate Error");
			}

		}
	}

	// <summary>
	// 获得会话密钥
	// </summary>
	@Override
	public void SMT_GetKey(int irequest, String callerPhoneNum,
			String calledPhoneNum) throws SMTException {
		// Replaces any earlier session key; later SMT_Encrypt and SMT_Decrypt calls use this one.
		key = cmmand
				.getCallKey(version, irequest, callerPhoneNum, calledPhoneNum);
		Debug.printInfo("获取通话密钥成功：");
	}

	@SuppressLint("NewApi")
	private String SMT_GetCert(String calledNum) throws SMTException {

		// Returns the peer's certificate, asking the server whether the cached copy is current:
		// with a cached copy it sends iHaveCert = 1 and that copy's serial, otherwise 0 and null.
		ContactsCertificateStore certStore = ContactsCertificateStore
				.getInstance();

		String oldCert = certStore.getCertificate(calledNum);
		int iHaveCert = 0;
		String oldCertSerial = null;

		if (oldCert != null) {
			iHaveCert = 1;
			oldCertSerial = certStore.getSerialNum(calledNum);
		}

		// Receive buffer filled by getUserCert; a returned certificate plus its 4-byte length must
		// fit in 2048 bytes.
		byte[] newCert = new byte[2048];
		boolean rt = cmmand.getUserCert(version, iHaveCert, oldCertSerial,
				calledNum, newCert);

		// 服务器返回了新证书：前4字节为小端长度，其后为证书内容
		if (!rt) {
			// A false result means the server sent a certificate; e.g. length bytes 20 03 00 00
			// give 800, so bytes 4 to 803 become the certificate and the cache is updated. A true
			// result keeps the cached copy, which is still null if none existed.
			byte[] bCertLen = Arrays.copyOf(newCert, 4);
			int certLen = Bytes.bytes2IntForSmallEnd(bCertLen);

			oldCert = new String(newCert, 4, certLen);
			certStore.storeCertificate(calledNum, oldCert);
		}

		return oldCert;

	}

	private byte[] SMT_UpdatePfx(String phoneNum) throws SMTException {

		String cert;
		try {
			// The current certificate's serial number tells the server which certificate to renew;
			// the reply is the PFX data used by SMT_UpdateUserCert.
			cert = device.DEV_ExportCertificate();
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
		String serialNum = CertUtil.getSerialNum(cert);
		return cmmand.updateUserCert(version, serialNum, phoneNum);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	private String getPfxPath() {
		FilenameFilter pfxFilter = new FilenameFilter() {
			private Pattern pattern = Pattern.compile(".*\\.pfx");

			@Override
			public boolean accept(File dir, String name) {
				Matcher matcher = pattern.matcher(name);
				return matcher.matches();
			}

		};

		// Looks only one level down: for each directory directly under /mnt, the first file whose
		// whole name ends in lowercase .pfx is returned, and which match comes first depends on
		// File.list order.
		File mnt = new File("/mnt");
		if (!(mnt.exists() && mnt.isDirectory())) {
			return null;
		}
		String[] subdirs = mnt.list();
		// list returns null on an I/O error, which is treated as no file found.
		if (subdirs == null) {
			return null;
		}
		for (String subdir : subdirs) {
			File card = new File("/mnt/" + subdir);
			if (!(card.exists() && card.isDirectory())) {
				continue;
			}
			String[] files = card.list(pfxFilter);
			if (files == null || files.length <= 0) {
				continue;
			}
			return card.getAbsolutePath() + "/" + files[0];
		}
		return null;
	}

	/**
	 * 
	 * 读取证书主体信息<br/>
	 * @return 	证书主体信息，各字段间以";"分隔<br/>
	 * @throws SMTException 证书不存在CN项或截至时间错误时抛出<br/>
	 */
	@Override
	public String SMT_GetSubjectInfo() throws SMTException {
		try {
			
			String cert = device.DEV_ExportCertificate();
			System.out.println("cert:"+cert);
			String info = CertUtil.getSubjectInfo(cert);
			// Subject info is split on ';': field 0 must be a non-empty CN and field 2 a non-empty
			// end time, so e.g. "X;Y;" fails the second check. DeviceException is thrown so the
			// catch below adds its prefix.
			if(info.split(";")[0].length()==0){
				throw new DeviceException(DeviceApi.DEV_ERR_UNKNOW,"证书主体中没有找到CN项");
			}
			if(info.split(";").length < 3 || info.split(";")[2].length()==0){
				throw new DeviceException(DeviceApi.DEV_ERR_UNKNOW,"证书截至时间错误");
			}
			return info;
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), "getSubjectInfo Error:" + e.getErrMsg());
		}
	}

	@Override
	public void SMT_ImportPfx(byte[] pfx, String phoneNum) throws SMTException {
		
		// Same import order as the hardware branch of SMT_UpdateUserCert, but for a PFX the caller
		// supplies, with no server request.
		PfxUtil pfxUtil = new PfxUtil(pfx, phoneNum);
		boolean imported = false;
		// update local keypair

		try {
			byte[] publicKey = pfxUtil.getPublicKey();
			byte[] privateKey = pfxUtil.getPrivateKey();
			imported = device.DEV_ImportEccKeyPair(publicKey, privateKey);
		} catch (SMTException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		} catch (DeviceException e1) {
			throw new SMTException(e1.getErrCode(), e1.getErrMsg());
		}

		if (!imported) {
			throw new SMTException(ERR_UNKNOW,
					"importEccKeyPair Error");
		}
		// update local cert
		try {
			String certiticate = pfxUtil.getCertificate();
			imported = device.DEV_ImportCertificate(certiticate);
		} catch (SMTException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		} catch (DeviceException e1) {
			throw new SMTException(e1.getErrCode(), e1.getErrMsg());
		}
		if (!imported) {
			throw new SMTException(ERR_UNKNOW,
					"importCertificate Error");
		}
	}

	/**
	 * 
	 * 截取发送者和接收者的ISDN号码的SM3值的前16字节数据作为密钥对短消息明文进行加密<br/>
	 * (采用ECB模式)<br/>
	 * <b>参数：</b><br/>
	 * @param Sender    	发送者的ISDN号码 <br/>
	 * @param Receiver  	接收者的ISDN号码 <br/>
	 * @param Message   	待加密的短消息明文数据明文<br/>
	 * @return				短信消息密文<br/>
	 * @throws SMTException <br/>
	 */
	@Override
	public byte[] SMT_MessageEncrypt(String Sender, String Receiver,
			byte[] Message) throws SMTException {
		// The key depends only on the two numbers: SM3 of the sender bytes followed by the
		// receiver bytes. Swapping Sender and Receiver gives a different key, so
		// SMT_MessageDecrypt must get them in the same order. getBytes uses the platform default
		// charset.
		byte[] bSender = Sender.getBytes();
		byte[] bReceiver = Receiver.getBytes();
		byte[] indata = new byte[bSender.length + bReceiver.length]; 
		System.arraycopy(bSender, 0, indata, 0, bSender.length);
		System.arraycopy(bReceiver, 0, indata, bSender.length, bReceiver.length);
		byte[] bs;
		try {
			bs = SM3Soft.sm3Soft(null,null,indata);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
		// The SM3 digest is cut to its first 16 bytes to form the SMS4 key.
		byte[] key = Arrays.copyOf(bs, 16);
		try {
			return SMS4Soft.sms4EncryptECB(key, Message);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
	}

	/**
	 * 
	 * 与SMT_MessageEncrypt对应的解密算法<br/>
	 * <b>参数：</b><br/>
	 * @param Sender    	发送者的ISDN号码 <br/>
	 * @param Receiver  	接收者的ISDN号码 <br/>
	 * @param EncMessage   	待解密的短消息密文数据密文<br/>
	 * @return				短消息明文<br/>
	 * @throws SMTException <br/>
	 */
	@Override
	public byte[] SMT_MessageDecrypt(String Sender, String Receiver,
			byte[] EncMessage) throws SMTException {
		
		// Derives the same key as SMT_MessageEncrypt; any change in either number or in their
		// order yields a different key.
		byte[] bSender = Sender.getBytes();
		byte[] bReceiver = Receiver.getBytes();
		byte[] indata = new byte[bSender.length + bReceiver.length]; 
		System.arraycopy(bSender, 0, indata, 0, bSender.length);
		System.arraycopy(bReceiver, 0, indata, bSender.length, bReceiver.length);
		byte[] bs;
		try {
			bs = SM3Soft.sm3Soft(null,null,indata);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
		byte[] key = Arrays.copyOf(bs, 16);
		try {
			return SMS4Soft.sms4DecryptECB(key, EncMessage);
		} catch (DeviceException e) {
			throw new SMTException(e.getErrCode(), e.getErrMsg());
		}
		
	}
}
