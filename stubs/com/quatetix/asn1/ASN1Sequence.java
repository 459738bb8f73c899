/* Stand-in for the cryptography library's ASN1Sequence (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1;

public class ASN1Sequence extends DERObject {

	ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence seq) {
		super(seq);
	}

	public static ASN1Sequence getInstance(Object o) {
		return new DERSequence(org.bouncycastle.asn1.ASN1Sequence.getInstance(toBC(o)));
	}

	public int size() {
		return ((org.bouncycastle.asn1.ASN1Sequence) bc).size();
	}

	public DEREncodable getObjectAt(int index) {
		return wrap(((org.bouncycastle.asn1.ASN1Sequence) bc).getObjectAt(index));
	}
}
