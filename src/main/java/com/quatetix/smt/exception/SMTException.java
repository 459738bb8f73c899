/*
 * Holds an error code and message for failed SMT calls; the message goes to Exception as well, so
 * getMessage returns getErrMsg's text.
 */
package com.quatetix.smt.exception;

/**
 * 加密中间件接口异常：错误码与错误信息
 */
public class SMTException extends Exception {

	private static final long serialVersionUID = 1L;

	private long errCode;
	private String errMsg;

	public SMTException(long errCode, String errMsg) {
		super(errMsg);
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public long getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
