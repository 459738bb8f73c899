/*
 * Adds nothing to SDKeyException; constructors forward the number and message.
 */
package com.quatetix.smt.sdkey.exception;

public class ContainerException extends SDKeyException {
	
	public ContainerException(long number,String message)
	{
		super(number,message);
	}
	   public ContainerException(){}

}
