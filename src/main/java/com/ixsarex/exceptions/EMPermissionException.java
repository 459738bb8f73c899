package com.ixsarex.exceptions;

/**
 * A subclass of EaseMobException, so catch blocks for the base type also catch it.
 */
public class EMPermissionException extends EaseMobException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an empty EMPermissionException.
	 */
	public EMPermissionException() {
		super();
	}

	/**
	 * Constructs a new EMPermissionException with the given message.
	 * 
	 * @param message
	 *            Message description of this exception.
	 */
	public EMPermissionException(String message) {
		super(message);
	}

	/**
	 * Constructs a new EMPermissionException with a root cause and message
	 * 
	 * @param message
	 *            Message description of this exception.
	 * @param cause
	 *            Root cause for this exception.
	 */
	public EMPermissionException(String message, Throwable cause) {
		// initCause succeeds because super(message) leaves the cause unset; a second call would
		// throw.
		super(message);
		super.initCause(cause);
	}
}
