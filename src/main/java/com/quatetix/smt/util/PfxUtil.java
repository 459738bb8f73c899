/*
 * Loads a PKCS#12 (pfx) keystore from bytes once, in the constructor, and then reads its first
 * entry on demand. The store and password are kept in fields. Each getter checks the entry count,
 * prints a warning when there are several, and takes the first alias the enumeration yields. From
 * that entry it returns the 64-byte SM2 public point, the Base64 DER certificate, a
 * semicolon-joined subject and expiry string, or the 32-byte private scalar. An empty store makes
 * every getter throw SMTException with ERR_PFX_ENTRY_SIZE, and other failures are wrapped with
 * their own error codes.
 */
package com.quatetix.smt.util;

import com.quatetix.asn1.ASN1InputStream;
import com.quatetix.asn1.DERSequence;
import com.quatetix.asn1.x509.TBSCertificateStructure;
import com.quatetix.asn1.x509.X509Name;
import com.quatetix.jce.provider.JCESM2PrivateKey;
import com.quatetix.jce.provider.JCESM2PublicKey;
import com.quatetix.jce.provider.JDKPKCS12KeyStore;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.exception.SMTException;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.BigIntegers;
import com.quatetix.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

public class PfxUtil {

	/**
	 * Loaded once by the constructor and only read by the getters, which never reload it.
	 */
	private JDKPKCS12KeyStore store = null;
	/**
	 * Set only after a successful load and reused by getPrivateKey as the key-entry password, so
	 * the key must be protected by the same password as the store.
	 */
	private String password = null;

	/**
	 * 加载pfx
	 * @param pfx pfx文件byte格式
	 * @param password pfx密码
	 */
	public PfxUtil(byte[] pfx, String password) throws SMTException{
		// A null pfx or password fails with an unchecked exception rather than SMTException, since
		// only IOException from the load is converted.
		InputStream in = new ByteArrayInputStream(pfx);
		this.store = new JDKPKCS12KeyStore();
		try{
			store.engineLoad(in, password.toCharArray());
		}catch(IOException e1){
			throw new SMTException(SMTApi.ERR_PFX_LOAD, 
					e1.getMessage());
		}
		this.password = password;
	}

	/**
	 * 获取pfx公钥
	 * @return 公钥byte[]格式
	 */
	public byte[] getPublicKey() throws SMTException{
		// Only a warning; the code below still uses just the first alias the enumeration returns.
		if (store.engineSize() > 1) {
			System.out.println("The PKCS12 keystore entry count more than 1,default 1");
		}
		if (store.engineSize() > 0) {
			X509Certificate certificate = null;
			Enumeration<String> e = store.engineAliases();
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				certificate = (X509Certificate) store.engineGetCertificate(alias);
				// The break keeps only the first alias, so any later entries are ignored.
				break;
			}
			JCESM2PublicKey publicKey = (JCESM2PublicKey)(certificate.getPublicKey());
			// X fills bytes 0 to 31 and Y fills bytes 32 to 63, with no leading format byte.
			byte[] outPubKey = new byte[64];
			// 坐标不足32字节时右对齐，高位补0
			byte[] x = BigIntegers.asUnsignedByteArray(publicKey.getW().getAffineX());
			byte[] y = BigIntegers.asUnsignedByteArray(publicKey.getW().getAffineY());
			// Example: a 31-byte X is copied to offset 1, leaving byte 0 as zero; a coordinate
			// longer than 32 bytes would give a negative offset and make arraycopy throw.
			System.arraycopy(x,0,outPubKey,32 - x.length,x.length);
			System.arraycopy(y,0,outPubKey,64 - y.length,y.length);
			return outPubKey;
		} else {
			throw new SMTException(SMTApi.ERR_PFX_ENTRY_SIZE, 
					"The PCKS12 keystore entry size is 0");
				}
	}

	/**
	 * 获取pfx证书，这里只列出第一个证书，base64编码格式
	 * @return 证书，String格式，base64编码
	 */
	public String getCertificate() throws SMTException{
		if (store.engineSize() > 1) {
			System.out.println("The PKCS12 keystore entry count more than 1,default 1");
		}
		if (store.engineSize() > 0) {
			X509Certificate certificate = null;
			Enumeration<String> e = store.engineAliases();
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				certificate = (X509Certificate)store.engineGetCertificate(alias);
				break;
			}
			byte[] certData;
			try {
				certData = certificate.getEncoded();
			} catch (CertificateEncodingException e1) {
				throw new SMTException(SMTApi.ERR_CERT_INVALID, e1.getMessage());
			}
			// Base64 of the full DER encoding, without PEM header lines.
			return new String(Base64.encode(certData));
		} else {
			throw new SMTException(SMTApi.ERR_PFX_ENTRY_SIZE, 
					"The PCKS12 keystore entry size is 0");
		}
	}

	/**
	 * 获取证书主题信息，以“;”间隔
	 * @return String
	 */
	public String getSubjectInfo() throws SMTException{
		String info = null;
		if (store.engineSize() > 1) {
			System.out.println("The PKCS12 keystore entry count more than 1,default 1");
		}
		if (store.engineSize() > 0) {
			X509Certificate certificate = null;
			Enumeration<String> e = store.engineAliases();
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				certificate = (X509Certificate)store.engineGetCertificate(alias);
				break;
			}
			TBSCertificateStructure tbsCert = null;
			try {
				// Example with CN values A then B and phone number 123: each CN is prepended,
				// giving "BA;", the phone is appended to give "BA;123", and the end date added
				// below yields "BA;123;" plus the date; with no phone number there are two
				// adjacent semicolons.
				info = ";";
				// The TBS part is re-parsed with the ASN.1 classes to read the subject attributes
				// and end date, and any failure, including a failed cast to DERSequence, becomes
				// ERR_CERT_INVALID.
				ASN1InputStream in =  new ASN1InputStream(certificate.getTBSCertificate());
				DERSequence seq = (DERSequence)in.readObject();
				tbsCert = TBSCertificateStructure.getInstance(seq);
				Vector<String> cns = tbsCert.getSubject().getValues(X509Name.CN);
				Enumeration enu = cns.elements();
				while (enu.hasMoreElements()) {
					info = enu.nextElement() + info;
				}
				enu = tbsCert.getSubject().getValues(X509Name.TELEPHONE_NUMBER).elements();
				while (enu.hasMoreElements()) {
					info += enu.nextElement();
				}
			} catch (Exception ee) {
				throw new SMTException(SMTApi.ERR_CERT_INVALID, ee.getMessage());
			}
			
			// tbsCert is non-null here, because any failure in the block above has already thrown.
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String endDate = formatter.format(tbsCert.getEndDate().getDate());
				info += ";" + endDate;
			} catch (Exception e1) {
				System.out.println(e1.getMessage());
				throw new SMTException(SMTApi.ERR_CERT_INVALID, 
						"get end date error:" + e1.getMessage());
			}
			
			return info;
		} else {
			throw new SMTException(SMTApi.ERR_PFX_ENTRY_SIZE, 
					"The PCKS12 keystore entry size is 0");
		}
	}

	/**
	 * 获取pfx中的私钥，这里只列出第一个私钥
	 * @return 私钥byte[]格式
	 */
	public byte[] getPrivateKey() throws SMTException {
		if (store.engineSize() > 1) {
			System.out.println("The PKCS12 keystore entry count more than 1,default 1");
		}
		if (store.engineSize() > 0) {
			JCESM2PrivateKey key = null;
			Enumeration<String> e = store.engineAliases();
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				try {
					// The cast sits inside the try, so a key of another type is also reported as
					// ERR_PFX_PRIVATE_INVALID.
					key = (JCESM2PrivateKey)store.engineGetKey(alias, password.toCharArray());
				} catch (Exception e1) {
					throw new SMTException(SMTApi.ERR_PFX_PRIVATE_INVALID, e1.getMessage());
				}
				break;
			}
			// Left-padded with zeros to 32 bytes, the width of each public key coordinate.
			return BigIntegerUitl.asUnsigned32ByteArray(key.getS());
		} else {
			throw new SMTException(SMTApi.ERR_PFX_ENTRY_SIZE, 
					"The PCKS12 keystore entry size is 0");
		}
	}
}
