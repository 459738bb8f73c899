package com.easemob.businesslink.utils;

import android.content.Context;

/**
 * Network state.
 */
public class NetUtil {
	private static NetUtil instance;

	public static synchronized NetUtil getInstance() {
		if (instance == null) {
			instance = new NetUtil();
		}
		return instance;
	}

	public boolean hasNetwork(Context context) {
		return CommonUtils.isNetWorkConnected(context);
	}
}
