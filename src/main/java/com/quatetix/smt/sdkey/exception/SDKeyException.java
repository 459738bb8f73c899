/*
 * Checked exception carrying a numeric code and message; the no-argument constructor leaves errNo
 * at 0 and errMsg null.
 */
package com.quatetix.smt.sdkey.exception;

public class SDKeyException extends Exception {

	protected long    errNo;
	protected String  errMsg;
	
	public SDKeyException()
	{
	}
	
    public SDKeyException(long number, String message)
    {
        super(message);
        this.errNo = number;
        this.errMsg = message;
    }
	public String getErrMsg()
	{
		return  this.errMsg;
	}
	
	public long getErrNo()
	{
		return  this.errNo;
	}
	


}
