/* Stand-in for the cryptography library's PKCSObjectIdentifiers (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1.pkcs;

import com.quatetix.asn1.DERObjectIdentifier;

public interface PKCSObjectIdentifiers {
	DERObjectIdentifier rsaEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.1");
}
