/* Stand-in for the cryptography library's AlgorithmIdentifier (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1.x509;

import com.quatetix.asn1.DEREncodable;
import com.quatetix.asn1.DERObject;
import com.quatetix.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class AlgorithmIdentifier extends DERObject {

	public AlgorithmIdentifier(DERObjectIdentifier oid, DEREncodable parameters) {
		super(new org.bouncycastle.asn1.x509.AlgorithmIdentifier((ASN1ObjectIdentifier) toBC(oid),
				(ASN1Encodable) toBC(parameters)));
	}
}
