/*
 * Adds no fields or logic; constructors pass through to SDKeyException.
 */
package com.quatetix.smt.sdkey.exception;

public class KeyFileException extends SDKeyException {
	public KeyFileException() {
	}

	public KeyFileException(long number,String message)
	{
		super(number,message);
	}
}
