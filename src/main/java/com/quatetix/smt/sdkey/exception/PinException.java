/*
 * Plain SDKeyException subtype; its constructors only delegate to the parent.
 */
package com.quatetix.smt.sdkey.exception;

public class PinException extends SDKeyException {
	public PinException(){}
	public PinException(long number,String message)
	{
		super(number,message);
	}

}
