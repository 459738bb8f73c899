/* Stand-in for the cryptography library's InvalidCipherTextException (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto;

public class InvalidCipherTextException extends org.bouncycastle.crypto.InvalidCipherTextException {

	public InvalidCipherTextException(String message) {
		super(message);
	}
}
