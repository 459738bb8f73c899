package com.ixsarex.exceptions;

/**
 * A subclass of EaseMobException, so catch blocks for the base type also catch it.
 */
public class EMDuplicateResourceException extends EaseMobException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an empty EMDuplicateResourceException.
	 */
	public EMDuplicateResourceException() {
		super();
	}

	/**
	 * Constructs a new EMDuplicateResourceException with the given message.
	 * 
	 * @param message
	 *            Message description of this exception.
	 */
	public EMDuplicateResourceException(String message) {
		super(message);
	}

	/**
	 * Constructs a new EMDuplicateResourceException with a root cause and message
	 * 
	 * @param message
	 *            Message description of this exception.
	 * @param cause
	 *            Root cause for this exception.
	 */
	public EMDuplicateResourceException(String message, Throwable cause) {
		// initCause succeeds because super(message) leaves the cause unset; a second call would
		// throw.
		super(message);
		super.initCause(cause);
	}
}
