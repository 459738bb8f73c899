/* Stand-in for the cryptography library's DERBitString (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1;

import org.bouncycastle.asn1.ASN1BitString;

public class DERBitString extends DERObject {

	public DERBitString(ASN1BitString value) {
		super(value);
	}

	public static DERBitString getInstance(Object o) {
		return new DERBitString(ASN1BitString.getInstance(toBC(o)));
	}

	public byte[] getBytes() {
		return ((ASN1BitString) bc).getBytes();
	}
}
