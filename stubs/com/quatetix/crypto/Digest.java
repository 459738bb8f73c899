/* Stand-in for the cryptography library's Digest (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto;

public interface Digest extends org.bouncycastle.crypto.Digest {
}
