/*
 * Adds only a fixed serialVersionUID; both constructors defer to SDKeyException unchanged.
 */
package com.quatetix.smt.sdkey.exception;

public class UnsupportException extends SDKeyException {

	private static final long serialVersionUID = 1L;
	
	public UnsupportException(){
	}
	
	public UnsupportException(long number, String message){
		super(number, message);
	}
}
