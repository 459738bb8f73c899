package com.easemob.businesslink.utils;

import android.util.Log;

/**
 * The app's log; a null message (e.getMessage() of many exceptions) is logged as "null".
 */
public class SMTLog {
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
