/* Stand-in for the cryptography library's JCERSAPrivateCrtKey (old Bouncy Castle JCE RSA CRT private key); encodes through org.bouncycastle. */
package com.quatetix.jce.provider;

import com.quatetix.asn1.DERObject;
import com.quatetix.asn1.pkcs.PrivateKeyInfo;
import com.quatetix.asn1.pkcs.RSAPrivateKeyStructure;
import com.quatetix.crypto.params.RSAPrivateCrtKeyParameters;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

public class JCERSAPrivateCrtKey implements RSAPrivateCrtKey {

	static final long serialVersionUID = 7834723820638524718L;

	private BigInteger modulus;
	private BigInteger publicExponent;
	private BigInteger privateExponent;
	private BigInteger primeP;
	private BigInteger primeQ;
	private BigInteger primeExponentP;
	private BigInteger primeExponentQ;
	private BigInteger crtCoefficient;

	JCERSAPrivateCrtKey(RSAPrivateCrtKeyParameters key) {
		set(key.getModulus(), key.getPublicExponent(), key.getExponent(), key.getP(), key.getQ(), key.getDP(),
				key.getDQ(), key.getQInv());
	}

	JCERSAPrivateCrtKey(RSAPrivateCrtKeySpec spec) {
		set(spec.getModulus(), spec.getPublicExponent(), spec.getPrivateExponent(), spec.getPrimeP(),
				spec.getPrimeQ(), spec.getPrimeExponentP(), spec.getPrimeExponentQ(), spec.getCrtCoefficient());
	}

	JCERSAPrivateCrtKey(RSAPrivateCrtKey key) {
		set(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(),
				key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient());
	}

	JCERSAPrivateCrtKey(PrivateKeyInfo info) {
		this(rsa(info));
	}

	JCERSAPrivateCrtKey(RSAPrivateKeyStructure key) {
		this(RSAPrivateKey.getInstance(DERObject.toBC(key)));
	}

	private JCERSAPrivateCrtKey(RSAPrivateKey k) {
		set(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrime1(), k.getPrime2(),
				k.getExponent1(), k.getExponent2(), k.getCoefficient());
	}

	private static RSAPrivateKey rsa(PrivateKeyInfo info) {
		try {
			return RSAPrivateKey.getInstance(
					((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) DERObject.toBC(info)).parsePrivateKey());
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid info structure in RSA private key");
		}
	}

	private void set(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q, BigInteger dP,
			BigInteger dQ, BigInteger qInv) {
		modulus = n;
		publicExponent = e;
		privateExponent = d;
		primeP = p;
		primeQ = q;
		primeExponentP = dP;
		primeExponentQ = dQ;
		crtCoefficient = qInv;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		try {
			return new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new RSAPrivateKey(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP,
							primeExponentQ, crtCoefficient)).getEncoded();
		} catch (IOException e) {
			return null;
		}
	}

	public BigInteger getModulus() { return modulus; }
	public BigInteger getPublicExponent() { return publicExponent; }
	public BigInteger getPrivateExponent() { return privateExponent; }
	public BigInteger getPrimeP() { return primeP; }
	public BigInteger getPrimeQ() { return primeQ; }
	public BigInteger getPrimeExponentP() { return primeExponentP; }
	public BigInteger getPrimeExponentQ() { return primeExponentQ; }
	public BigInteger getCrtCoefficient() { return crtCoefficient; }

	public int hashCode() {
		return modulus.hashCode() ^ publicExponent.hashCode() ^ privateExponent.hashCode();
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof RSAPrivateCrtKey)) {
			return false;
		}
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) o;
		// Only modulus and both exponents are compared here; the old Bouncy Castle key also
		// compared primes, prime exponents and CRT coefficient.
		return modulus.equals(key.getModulus()) && publicExponent.equals(key.getPublicExponent())
				&& privateExponent.equals(key.getPrivateExponent());
	}

	public String toString() {
		// Only modulus and public exponent are printed here; the old Bouncy Castle key also
		// printed the private exponent and CRT values.
		return "RSA Private CRT Key\n            modulus: " + modulus.toString(16) + "\n    public exponent: "
				+ publicExponent.toString(16) + "\n";
	}
}
