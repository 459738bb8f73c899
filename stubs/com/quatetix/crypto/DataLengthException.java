/* Stand-in for the cryptography library's DataLengthException (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto;

public class DataLengthException extends org.bouncycastle.crypto.DataLengthException {

	public DataLengthException(String message) {
		super(message);
	}
}
