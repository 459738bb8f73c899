package com.ixsarex.exceptions;

/**
 * Checked base type for this package; HttpClientManager wraps every request failure in it.
 */
public class EaseMobException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an empty EaseMobException.
	 */
	public EaseMobException() {
		super();
	}

	/**
	 * Constructs a new EaseMobException with the given message.
	 * 
	 * @param message
	 *            Message description of this exception.
	 */
	public EaseMobException(String message) {
		super(message);
	}

	/**
	 * Constructs a new EaseMobException with a root cause and message
	 * 
	 * @param message
	 *            Message description of this exception.
	 * @param cause
	 *            Root cause for this exception.
	 */
	public EaseMobException(String message, Throwable cause) {
		// Exception(String) leaves the cause unset, so this single initCause call is allowed.
		super(message);
		super.initCause(cause);
	}
}
