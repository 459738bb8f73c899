/*
 * Reads and writes string settings, each table name picking its own private SharedPreferences
 * file; the shared instance holds no state and works only through the Context passed in.
 */
package com.easemob.user;

import android.content.Context;

/**
 * Key-value settings kept per table, each table one SharedPreferences file.
 */
public class SharedPreferencesUtil {
	private static SharedPreferencesUtil instance;

	public static synchronized SharedPreferencesUtil getInstance() {
		if (instance == null) {
			instance = new SharedPreferencesUtil();
		}
		return instance;
	}

	public void setConfig(Context context, String table, String key, String value) {
		// commit writes before returning, so a getConfig right after sees the value; its success
		// flag is dropped.
		context.getSharedPreferences(table, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public String getConfig(Context context, String table, String key, String defValue) {
		return context.getSharedPreferences(table, Context.MODE_PRIVATE).getString(key, defValue);
	}
}
