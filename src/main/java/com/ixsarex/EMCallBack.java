/*
 * Callback for an asynchronous operation that reports success, progress, or failure with one of
 * the negative error codes below.
 */
package com.ixsarex;

public interface EMCallBack {
	public static final int ERROR_EXCEPTION = -1;
	public static final int ERROR_SEND = -2;
	public static final int ERROR_FILE_NOT_FOUND = -3;
	
	public static Object data = null;
	
	 public void onSuccess();
	 public void onError(int code, String error);
	 public void onProgress(int progress, String status);

}
