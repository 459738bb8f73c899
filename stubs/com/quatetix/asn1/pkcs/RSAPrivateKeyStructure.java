/* Stand-in for the cryptography library's RSAPrivateKeyStructure (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1.pkcs;

import com.quatetix.asn1.DERObject;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

import java.math.BigInteger;

public class RSAPrivateKeyStructure extends DERObject {

	public RSAPrivateKeyStructure(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
			BigInteger prime1, BigInteger prime2, BigInteger exponent1, BigInteger exponent2, BigInteger coefficient) {
		super(new RSAPrivateKey(modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2,
				coefficient));
	}
}
