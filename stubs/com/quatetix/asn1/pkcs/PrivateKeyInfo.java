/* Stand-in for the cryptography library's PrivateKeyInfo (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1.pkcs;

import com.quatetix.asn1.DERObject;
import com.quatetix.asn1.x509.AlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1Encodable;

import java.io.IOException;

public class PrivateKeyInfo extends DERObject {

	public PrivateKeyInfo(AlgorithmIdentifier algId, DERObject privateKey) {
		super(make(algId, privateKey));
	}

	private static org.bouncycastle.asn1.pkcs.PrivateKeyInfo make(AlgorithmIdentifier algId, DERObject privateKey) {
		try {
			return new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(
					org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(toBC(algId)), (ASN1Encodable) toBC(privateKey));
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
