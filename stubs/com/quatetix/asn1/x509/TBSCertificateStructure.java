/* Stand-in for the cryptography library's TBSCertificateStructure (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1.x509;

import com.quatetix.asn1.DERInteger;
import com.quatetix.asn1.DERObject;

import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;

public class TBSCertificateStructure extends DERObject {

	private TBSCertificateStructure(TBSCertificate tbs) {
		super(tbs);
	}

	/**
	 * Null gives a wrapper around null, unlike Bouncy Castle's getInstance; its getters then
	 * throw.
	 */
	public static TBSCertificateStructure getInstance(Object o) {
		return new TBSCertificateStructure(TBSCertificate.getInstance(toBC(o)));
	}

	private TBSCertificate tbs() {
		return (TBSCertificate) bc;
	}

	public DERInteger getSerialNumber() {
		return new DERInteger(tbs().getSerialNumber());
	}

	public X509Name getSubject() {
		return new X509Name(tbs().getSubject());
	}

	public Time getEndDate() {
		return tbs().getEndDate();
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return new SubjectPublicKeyInfo(tbs().getSubjectPublicKeyInfo());
	}
}
