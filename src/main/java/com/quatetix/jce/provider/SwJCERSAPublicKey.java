/*
 * Extends an RSA public key with a key index and key type, which are taken only from
 * SwRSAKeyParameters; the other constructors leave both at 0. Encoding and hashing are inherited
 * unchanged. Equality keeps indexed and unindexed keys apart: an indexed key equals only another
 * SwJCERSAPublicKey with the same modulus, exponent, index and type.
 */
package com.quatetix.jce.provider;

import com.quatetix.asn1.x509.SubjectPublicKeyInfo;
import com.quatetix.crypto.params.RSAKeyParameters;
import com.quatetix.crypto.params.SwKeyParams;
import com.quatetix.crypto.params.SwRSAKeyParameters;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class SwJCERSAPublicKey extends JCERSAPublicKey implements SwKeyParams {

  static final long serialVersionUID = -8145849727580266753L;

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

  SwJCERSAPublicKey(final RSAKeyParameters param) {
    super(param);

    // Plain RSAKeyParameters leave index and type at zero.
    if (param instanceof SwRSAKeyParameters) {
      keyIndex = ((SwRSAKeyParameters) param).getKeyIndex();
      keyType = ((SwRSAKeyParameters) param).getKeyType();
    }
  }

  SwJCERSAPublicKey(final RSAPublicKeySpec spec) { super(spec); }

  SwJCERSAPublicKey(final RSAPublicKey key) {
    super(key);
  }

  SwJCERSAPublicKey(final SubjectPublicKeyInfo info) {
    super(info);
  }

  /**
   * This and the following accessors only delegate to the superclass.
   */
  public BigInteger getModulus() {
    return super.getModulus();
  }

  public BigInteger getPublicExponent() {
    return super.getPublicExponent();
  }

  public String getAlgorithm() {
    return super.getAlgorithm();
  }

  public String getFormat() {
    return super.getFormat();
  }

  public byte[] getEncoded() {
    return super.getEncoded();
  }

  @Override
  public int hashCode() {
    // Equal keys share modulus and exponent in both branches of equals, so the inherited hash
    // needs no index term.
    return super.hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    boolean ret;

    if (keyIndex == 0) {
      // The extra clause keeps equals symmetric: an indexed key never equals an unindexed one, so
      // an unindexed key must also reject an indexed one.
      ret = super.equals(o) && !(o instanceof SwJCERSAPublicKey && ((SwJCERSAPublicKey) o).getKeyIndex() != 0);
    } else {
      if (o == this) {
        ret = true;
      } else {
        if (!(o instanceof SwJCERSAPublicKey)) {
          ret = false;
        } else {
          SwJCERSAPublicKey key = (SwJCERSAPublicKey) o;

          ret = getModulus().equals(key.getModulus())
              && getPublicExponent().equals(key.getPublicExponent())
              && (getKeyIndex() == key.getKeyIndex())
              && (getKeyType() == key.getKeyType());
        }
      }
    }

    return ret;
  }

  @Override
  public String toString() {
    // Indexed keys print only their index and type in place of the superclass text.
    return (keyIndex == 0) ? super.toString() : "\ufffd\u06b2\ufffdRSA\ufffd\ufffd\u053f[ KeyIndex = "
        + keyIndex + "KeyType = " + keyType + " ]";
  }
}
