/* Stand-in for the cryptography library's SubjectPublicKeyInfo (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1.x509;

import com.quatetix.asn1.DERBitString;
import com.quatetix.asn1.DERObject;

public class SubjectPublicKeyInfo extends DERObject {

	public SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info) {
		super(info);
	}

	public DERBitString getPublicKeyData() {
		return new DERBitString(((org.bouncycastle.asn1.x509.SubjectPublicKeyInfo) bc).getPublicKeyData());
	}
}
