/* Stand-in for the cryptography library's CipherParameters (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto;

public interface CipherParameters extends org.bouncycastle.crypto.CipherParameters {
}
