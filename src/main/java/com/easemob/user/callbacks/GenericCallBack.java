/*
 * Reports that an operation with no result succeeded, or passes its EaseMobException.
 */
package com.easemob.user.callbacks;

import com.ixsarex.exceptions.EaseMobException;

public interface GenericCallBack {

	public void onSuccess();
	
	public void onFailure(EaseMobException e);
}
