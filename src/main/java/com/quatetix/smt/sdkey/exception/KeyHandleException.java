/*
 * Marker subtype of SDKeyException; constructors only forward to the parent.
 */
package com.quatetix.smt.sdkey.exception;

public class KeyHandleException extends SDKeyException {
	public KeyHandleException(){}
	
	public KeyHandleException(long number,String message)
	{
		super(number,message);
	}

}
