/*
 * Adds no behaviour; the two constructors delegate straight to SDKeyException.
 */
package com.quatetix.smt.sdkey.exception;

public class KeyInfoException extends SDKeyException {
	
	public KeyInfoException(){}
	
	public KeyInfoException(long number,String message)
	{
		super(number,message);
	}

}
