/* Stand-in for the cryptography library's JCERSAPublicKey (old Bouncy Castle JCE RSA public key); encodes through org.bouncycastle. */
package com.quatetix.jce.provider;

import com.quatetix.asn1.DERObject;
import com.quatetix.asn1.x509.SubjectPublicKeyInfo;
import com.quatetix.crypto.params.RSAKeyParameters;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class JCERSAPublicKey implements RSAPublicKey {

	static final long serialVersionUID = 2675817738516720772L;

	private BigInteger modulus;
	private BigInteger publicExponent;

	JCERSAPublicKey(RSAKeyParameters key) {
		this(key.getModulus(), key.getExponent());
	}

	JCERSAPublicKey(RSAPublicKeySpec spec) {
		this(spec.getModulus(), spec.getPublicExponent());
	}

	JCERSAPublicKey(RSAPublicKey key) {
		this(key.getModulus(), key.getPublicExponent());
	}

	JCERSAPublicKey(SubjectPublicKeyInfo info) {
		org.bouncycastle.asn1.pkcs.RSAPublicKey key = parse(info);
		modulus = key.getModulus();
		publicExponent = key.getPublicExponent();
	}

	private JCERSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	private static org.bouncycastle.asn1.pkcs.RSAPublicKey parse(SubjectPublicKeyInfo info) {
		try {
			return org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(
					((org.bouncycastle.asn1.x509.SubjectPublicKeyInfo) DERObject.toBC(info)).parsePublicKey());
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid info structure in RSA public key");
		}
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		try {
			return new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new org.bouncycastle.asn1.pkcs.RSAPublicKey(modulus, publicExponent)).getEncoded();
		} catch (IOException e) {
			return null;
		}
	}

	public int hashCode() {
		return modulus.hashCode() ^ publicExponent.hashCode();
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof RSAPublicKey)) {
			return false;
		}
		RSAPublicKey key = (RSAPublicKey) o;
		return modulus.equals(key.getModulus()) && publicExponent.equals(key.getPublicExponent());
	}

	public String toString() {
		return "RSA Public Key\n            modulus: " + modulus.toString(16) + "\n    public exponent: "
				+ publicExponent.toString(16) + "\n";
	}
}
