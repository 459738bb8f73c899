/*
 * Plain subtype of SDKeyException; both constructors forward to the parent.
 */
package com.quatetix.smt.sdkey.exception;

public class UnknownException extends SDKeyException {

	public UnknownException(){
	}
	public UnknownException(long number, String message){
		super(number, message);
	}
}
