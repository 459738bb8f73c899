/* Stand-in for the cryptography library's SwKeyParams (its vendor addition to the Bouncy Castle API: a key held in a device, named by index and type). */
package com.quatetix.crypto.params;

/** A key held in a device, named by its index and type. */
public interface SwKeyParams {
	int getKeyIndex();

	int getKeyType();
}
