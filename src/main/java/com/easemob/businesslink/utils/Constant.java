package com.easemob.businesslink.utils;

/**
 * Values set at start-up and read across the app.
 */
public class Constant {
	/** Folder of the soft certificate (the app's files dir, ending in "/"). */
	public static String SOFT_CERT_FILE_PATH;
	/** File name of the soft certificate, e.g. "user.pfx". */
	public static String SOFT_CERT_FILE_NAME;
}
