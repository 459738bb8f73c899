/*
 * Extends an RSA CRT private key with a key index and key type. The index and type come either
 * from SwRSAPrivateCrtKeyParameters or from a PrivateKeyInfo whose private exponent is a small
 * positive integer. Every other constructor leaves both at 0. A zero index makes hashCode, equals
 * and toString defer to the superclass, while a nonzero index makes them use modulus, public
 * exponent and index. getEncoded always builds a PKCS#8 encoding from the CRT values held by the
 * superclass.
 */
package com.quatetix.jce.provider;

import com.quatetix.asn1.DERNull;
import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;
import com.quatetix.asn1.pkcs.PrivateKeyInfo;
import com.quatetix.asn1.pkcs.RSAPrivateKeyStructure;
import com.quatetix.asn1.x509.AlgorithmIdentifier;
import com.quatetix.crypto.params.RSAPrivateCrtKeyParameters;
import com.quatetix.crypto.params.SwKeyParams;
import com.quatetix.crypto.params.SwRSAPrivateCrtKeyParameters;
import com.quatetix.util.KeyIndexUtil;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

public class SwJCERSAPrivateCrtKey extends JCERSAPrivateCrtKey implements
    SwKeyParams {

  private static final long serialVersionUID = 2883451835712788964L;

  /**
   * Zero means no index was taken; the equality, hashing and printing methods branch on this
   * value.
   */
  private int keyIndex;
  private int keyType;

  @Override
  public int getKeyIndex() {
    return keyIndex;
  }

  @Override
  public int getKeyType() {
    return keyType;
  }

  SwJCERSAPrivateCrtKey(final RSAPrivateCrtKeyParameters param) {
    super(param);

    // Plain RSAPrivateCrtKeyParameters leave both fields at zero, so the key behaves as an
    // ordinary RSA key.
    if (param instanceof SwRSAPrivateCrtKeyParameters) {
      keyIndex = ((SwRSAPrivateCrtKeyParameters) param).getKeyIndex();
      keyType = ((SwRSAPrivateCrtKeyParameters) param).getKeyType();
    }
  }

  SwJCERSAPrivateCrtKey(final RSAPrivateCrtKeySpec spec) {
    super(spec);
  }

  SwJCERSAPrivateCrtKey(final RSAPrivateCrtKey key) {
    super(key);
  }

  SwJCERSAPrivateCrtKey(final PrivateKeyInfo info) {
    super(info);

    // The bitLength test keeps intValue from silently truncating. For example, exponent 5 gives ki
    // 5 and is parsed, but 2^32+5 also gives ki 5 and is rejected because its bit length is 33.
    BigInteger exp = super.getPrivateExponent();
    int ki = exp.intValue();

    if ((ki > 0) && (ki < 100) && (exp.bitLength() < 32)) {
      try {
        KeyIndexUtil.KeyIndexStruct ks = KeyIndexUtil.parse2KeyIndex(ki);

        keyIndex = ks.keyIndex;
        keyType = ks.keyType;
      } catch (Exception e) {
        // On a parse failure the trace is printed and both fields stay 0, so the key falls back to
        // superclass behaviour.
        e.printStackTrace();
      }
    }
  }

  SwJCERSAPrivateCrtKey(final RSAPrivateKeyStructure key) {
    super(key);
  }

  public String getFormat() {
    return "PKCS#8";
  }

  /**
   * The private exponent written here is the one the superclass holds, so for a key built from
   * PrivateKeyInfo the small index value is re-emitted unchanged.
   */
  public byte[] getEncoded() {
    PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(
        PKCSObjectIdentifiers.rsaEncryption, new DERNull()),
        new RSAPrivateKeyStructure(getModulus(), getPublicExponent(),
            getPrivateExponent(), getPrimeP(), getPrimeQ(),
            getPrimeExponentP(), getPrimeExponentQ(),
            getCrtCoefficient()).getDERObject());

    return info.getDEREncoded();
  }

  public BigInteger getPublicExponent() {
    return super.getPublicExponent();
  }

  public BigInteger getPrimeP() {
    return super.getPrimeP();
  }

  public BigInteger getPrimeQ() {
    return super.getPrimeQ();
  }

  public BigInteger getPrimeExponentP() {
    return super.getPrimeExponentP();
  }

  public BigInteger getPrimeExponentQ() {
    return super.getPrimeExponentQ();
  }

  public BigInteger getCrtCoefficient() {
    return super.getCrtCoefficient();
  }

  @Override
  public int hashCode() {
    // For indexed keys the key type is left out of the hash, matching equals, which also ignores
    // it.
    return (keyIndex == 0) ? super.hashCode() : getModulus().hashCode()
        ^ getPublicExponent().hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    boolean ret;

    if (keyIndex == 0) {
      ret = super.equals(o);
    } else {
      if (o == this) {
        ret = true;
      } else {
        if (!(o instanceof SwJCERSAPrivateCrtKey)) {
          ret = false;
        } else {
          SwJCERSAPrivateCrtKey key = (SwJCERSAPrivateCrtKey) o;

          // Key type is not compared, so two indexed keys differing only in type are equal.
          ret = getModulus().equals(key.getModulus())
              && getPublicExponent().equals(key.getPublicExponent())
              && (getKeyIndex() == key.getKeyIndex());
        }
      }
    }

    return ret;
  }

  @Override
  public String toString() {
    // Indexed keys print only their index and type, never the key numbers.
    return (keyIndex == 0) ? super.toString() : "\ufffd\u06b2\ufffdRSA\u02fd\u053f[ KeyIndex = "
        + keyIndex + "KeyType = " + keyType + " ]";
  }
}
