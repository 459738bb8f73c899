/* Stand-in for the cryptography library's SwKeyParams (vendor key-index addition) (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto.params;

/** A key held in a device, named by its index and type. */
public interface SwKeyParams {
	int getKeyIndex();

	int getKeyType();
}
