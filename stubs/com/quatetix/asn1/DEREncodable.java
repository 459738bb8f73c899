/* Stand-in for the cryptography library's DEREncodable (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1;

public interface DEREncodable {
	DERObject getDERObject();
}
