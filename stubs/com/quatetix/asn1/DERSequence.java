/* Stand-in for the cryptography library's DERSequence (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1;

public class DERSequence extends ASN1Sequence {

	DERSequence(org.bouncycastle.asn1.ASN1Sequence seq) {
		super(seq);
	}
}
