/* Stand-in for the cryptography library's MD5Digest (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto.digests;

import com.quatetix.crypto.Digest;

public class MD5Digest extends org.bouncycastle.crypto.digests.MD5Digest implements Digest {
}
