/*
 * Plain subtype of SDKeyException whose constructors forward number and message.
 */
package com.quatetix.smt.sdkey.exception;

public class LoginException extends SDKeyException {
	public LoginException() {
	}

	public LoginException(long number, String message) {
		super(number, message);
	}

}
