/*
 * Marker subtype; constructors forward the error number and message unchanged.
 */
package com.quatetix.smt.sdkey.exception;

public class ParameterException extends SDKeyException {
	public ParameterException(){}
	
	public ParameterException(long number,String message)
	{
		super(number,message);
	}

}
