/* Part of the stand-in for the cryptography library's provider: an X.509 certificate whose SM2 key comes out as JCESM2PublicKey (all else from Bouncy Castle's). */
package com.quatetix.jce.provider;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Date;
import java.util.Set;

class SM2Certificate extends X509Certificate {

	private final X509Certificate c;

	private SM2Certificate(X509Certificate c) {
		this.c = c;
	}

	static Certificate wrap(Certificate c) {
		return c instanceof X509Certificate && c.getPublicKey() instanceof ECPublicKey
				? new SM2Certificate((X509Certificate) c) : c;
	}

	public PublicKey getPublicKey() {
		return new JCESM2PublicKey((ECPublicKey) c.getPublicKey());
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return c.getEncoded();
	}

	public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
		return c.getTBSCertificate();
	}

	public void checkValidity() throws java.security.cert.CertificateExpiredException,
			java.security.cert.CertificateNotYetValidException {
		c.checkValidity();
	}

	public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException,
			java.security.cert.CertificateNotYetValidException {
		c.checkValidity(date);
	}

	public void verify(PublicKey key) throws java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
			java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException {
		c.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
			java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException {
		c.verify(key, sigProvider);
	}

	public int getVersion() { return c.getVersion(); }
	public BigInteger getSerialNumber() { return c.getSerialNumber(); }
	public Principal getIssuerDN() { return c.getIssuerDN(); }
	public Principal getSubjectDN() { return c.getSubjectDN(); }
	public Date getNotBefore() { return c.getNotBefore(); }
	public Date getNotAfter() { return c.getNotAfter(); }
	public byte[] getSignature() { return c.getSignature(); }
	public String getSigAlgName() { return c.getSigAlgName(); }
	public String getSigAlgOID() { return c.getSigAlgOID(); }
	public byte[] getSigAlgParams() { return c.getSigAlgParams(); }
	public boolean[] getIssuerUniqueID() { return c.getIssuerUniqueID(); }
	public boolean[] getSubjectUniqueID() { return c.getSubjectUniqueID(); }
	public boolean[] getKeyUsage() { return c.getKeyUsage(); }
	public int getBasicConstraints() { return c.getBasicConstraints(); }
	public boolean hasUnsupportedCriticalExtension() { return c.hasUnsupportedCriticalExtension(); }
	public Set<String> getCriticalExtensionOIDs() { return c.getCriticalExtensionOIDs(); }
	public Set<String> getNonCriticalExtensionOIDs() { return c.getNonCriticalExtensionOIDs(); }
	public byte[] getExtensionValue(String oid) { return c.getExtensionValue(oid); }
	public String toString() { return c.toString(); }
}
