/*
 * Adds nothing beyond SDKeyException; both constructors just call the parent.
 */
package com.quatetix.smt.sdkey.exception;

public class P12OperationException extends SDKeyException {
	public P12OperationException(){
	}
	public P12OperationException(long number , String message){
		super(number ,message);
	}

}
