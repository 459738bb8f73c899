/* Stand-in for the cryptography library's DERObjectIdentifier (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends DERObject {

	public DERObjectIdentifier(String id) {
		super(new ASN1ObjectIdentifier(id));
	}

	public String getId() {
		return ((ASN1ObjectIdentifier) bc).getId();
	}
}
