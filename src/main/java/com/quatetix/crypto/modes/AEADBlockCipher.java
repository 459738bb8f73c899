/*
 * Declares the contract for authenticated-encryption block-cipher modes. A caller initialises with
 * a direction and parameters, streams data through processByte or processBytes, then calls
 * doFinal. doFinal may throw InvalidCipherTextException when input fails to authenticate. getMac
 * exposes the tag and reset prepares for reuse.
 */
package com.quatetix.crypto.modes;

import com.quatetix.crypto.BlockCipher;
import com.quatetix.crypto.CipherParameters;
import com.quatetix.crypto.DataLengthException;
import com.quatetix.crypto.InvalidCipherTextException;

public interface AEADBlockCipher {

  public void init(boolean forEncryption,
                   CipherParameters params)
      throws IllegalArgumentException;

  public String getAlgorithmName();

  public BlockCipher getUnderlyingCipher();

  public int getOutputSize(int len);

  public int getUpdateOutputSize(int len);

  public int processByte(byte in, byte[] out,
                         int outOff)
      throws DataLengthException;

  public int processBytes(byte[] in, int inOff, int len,
                          byte[] out, int outOff)
      throws DataLengthException;

  /**
   * Completes the operation and writes the remaining output at outOff, returning a count like the
   * process methods.
   */
  public int doFinal(byte[] out, int outOff)
      throws IllegalStateException, InvalidCipherTextException;

  public void reset();

  public byte[] getMac();
}
