/* Stand-in for the cryptography library's GCMMultiplier (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto.modes.gcm;

public interface GCMMultiplier extends org.bouncycastle.crypto.modes.gcm.GCMMultiplier {
}
