/*
 * Adds no behaviour; constructors pass the number and message to SDKeyException.
 */
package com.quatetix.smt.sdkey.exception;

public class TransactionException extends SDKeyException {
	public TransactionException(){
	}

	public TransactionException(long number, String message){
		super(number, message);
	}
}
