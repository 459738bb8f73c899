/* Stand-in for the cryptography library's SwSM2KeyParams (vendor key-index addition) (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto.params;

public interface SwSM2KeyParams extends SwKeyParams {
	int getBits();
}
