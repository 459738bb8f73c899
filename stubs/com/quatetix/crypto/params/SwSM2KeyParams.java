/* Stand-in for the cryptography library's SwSM2KeyParams (its vendor addition to the Bouncy Castle API: a key held in a device, named by index and type). */
package com.quatetix.crypto.params;

public interface SwSM2KeyParams extends SwKeyParams {
	int getBits();
}
