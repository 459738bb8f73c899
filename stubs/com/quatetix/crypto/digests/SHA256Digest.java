/* Stand-in for the cryptography library's SHA256Digest (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto.digests;

import com.quatetix.crypto.Digest;

public class SHA256Digest extends org.bouncycastle.crypto.digests.SHA256Digest implements Digest {
}
