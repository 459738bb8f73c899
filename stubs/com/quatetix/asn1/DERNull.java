/* Stand-in for the cryptography library's DERNull (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1;

public class DERNull extends DERObject {

	public DERNull() {
		super(org.bouncycastle.asn1.DERNull.INSTANCE);
	}
}
