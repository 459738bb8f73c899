/*
 * Holds an SM2 private value d together with a key index, key type and bit size. Every field is
 * stored exactly as given, without validation.
 */
package com.quatetix.crypto.params;

import java.math.BigInteger;

public class SM2PrivateKeyParameters extends AsymmetricKeyParameter implements
    SwSM2KeyParams {

  private BigInteger d;
  private int keyIndex;
  private int keyType;
  private int bits;

  @Override
  public int getKeyIndex() {
    return keyIndex;
  }

  @Override
  public int getKeyType() {
    return keyType;
  }

  public BigInteger getD() {
    return d;
  }

  @Override
  public int getBits() {
    return bits;
  }

  public SM2PrivateKeyParameters(int keyIndex, int keyType, int bits,
                                 BigInteger d) {
    // Passes true to the superclass before the fields are set, so d may be null and is not checked
    // here.
    super(true);
    this.keyIndex = keyIndex;
    this.keyType = keyType;
    this.bits = bits;
    this.d = d;
  }

}
