/*
 * Reports login steps as strings, then an untyped profile or an exception.
 */
package com.easemob.user.callbacks;

import com.ixsarex.exceptions.EaseMobException;

public interface LoginCallBack {

	public void onSuccess(Object profile);
	
	public void onFailure(EaseMobException e);

	public void onProgress(String step);
}
