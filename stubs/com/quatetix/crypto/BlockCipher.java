/* Stand-in for the cryptography library's BlockCipher (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto;

public interface BlockCipher extends org.bouncycastle.crypto.BlockCipher {
}
