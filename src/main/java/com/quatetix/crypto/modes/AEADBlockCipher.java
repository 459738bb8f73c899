package com.quatetix.crypto.modes;

import com.quatetix.crypto.BlockCipher;
import com.quatetix.crypto.CipherParameters;
import com.quatetix.crypto.DataLengthException;
import com.quatetix.crypto.InvalidCipherTextException;

/**
 * Authenticated block-cipher mode contract. doFinal completes the message, and
 * InvalidCipherTextException reports input that fails authentication.
 */
public abstract interface AEADBlockCipher {

  public abstract void init(boolean forEncryption,
                            CipherParameters params)
      throws IllegalArgumentException;

  public abstract String getAlgorithmName();

  public abstract BlockCipher getUnderlyingCipher();

  public abstract int getOutputSize(int len);

  /**
   * Size for processByte or processBytes alone, as opposed to getOutputSize, which also covers the
   * doFinal step.
   */
  public abstract int getUpdateOutputSize(int len);

  public abstract int processByte(byte in, byte[] out,
                                  int outOff)
      throws DataLengthException;

  public abstract int processBytes(byte[] in, int inOff, int len,
                                   byte[] out, int outOff)
      throws DataLengthException;

  public abstract int doFinal(byte[] out, int outOff)
      throws IllegalStateException, InvalidCipherTextException;

  public abstract void reset();

  public abstract byte[] getMac();
}
