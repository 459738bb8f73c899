package com.quatetix.crypto.modes.gcm;

import com.quatetix.util.Arrays;

/**
 * Computes x·H in the GCM field GF(2^128), one bit of H at a time.
 */
public class BasicGCMMultiplier implements GCMMultiplier {

  private byte[] H;

  public void init(byte[] H) {
    // Cloned so that later changes to the caller's array do not alter H.
    this.H = Arrays.clone(H);
  }

  public void multiplyH(byte[] x) {
    byte[] z = new byte[16];
    for (int i = 0; i < 16; ++i) {
      byte h = H[i];
      for (int j = 7; j >= 0; --j) {
        if ((h & (1 << j)) != 0) {
          GCMUtil.xor(z, x);
        }
        boolean lsb = (x[15] & 1) != 0;
        GCMUtil.shiftRight(x);
        // A bit shifted out of x[15] must be folded back in.
        if (lsb) {
          // reduce by the GCM field polynomial
          x[0] ^= 0xE1;
        }
      }
    }
    // The product replaces x in place.
    System.arraycopy(z, 0, x, 0, 16);
  }
}
