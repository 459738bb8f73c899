/*
 * Plain SDKeyException subtype; both constructors defer to the parent unchanged.
 */
package com.quatetix.smt.sdkey.exception;

public class DataCompareException extends SDKeyException {
	public DataCompareException() {
	}

	public DataCompareException(long number, String message) {
		super(number, message);
	}
}
