/*
 * Adds no behaviour; both constructors pass straight through to SDKeyException.
 */
package com.quatetix.smt.sdkey.exception;

public class BufferException extends SDKeyException {
	public BufferException() {
	}

	public BufferException(long number, String message) {
		super(number, message);
	}
}
