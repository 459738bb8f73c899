/* Stand-in for the cryptography library's DERInteger (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1;

import org.bouncycastle.asn1.ASN1Integer;

import java.math.BigInteger;

public class DERInteger extends DERObject {

	public DERInteger(ASN1Integer value) {
		super(value);
	}

	public static DERInteger getInstance(Object o) {
		return new DERInteger(ASN1Integer.getInstance(toBC(o)));
	}

	public BigInteger getValue() {
		return ((ASN1Integer) bc).getValue();
	}
}
