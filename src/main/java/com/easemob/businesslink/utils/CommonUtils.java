package com.easemob.businesslink.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.easemob.businesslink.R;

import java.security.MessageDigest;
import java.util.UUID;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Helpers shared by the app's screens and services.
 */
public class CommonUtils {
	private static final String TAG = "CommonUtils";

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A manifest meta-data value of the application, or defValue. */
	public static String getMetaDataValue(Context context, String name, String defValue) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.getString(name) != null) {
				return ai.metaData.getString(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			SMTLog.e(TAG, e.getMessage());
		}
		return defValue;
	}

	/** REST_BASE_URL + "org/app/" for the appkey "org#app" of the meta-data. */
	public static String getRestBaseUrl(Context context) {
		return context.getString(R.string.REST_BASE_URL) + getMetaDataValue(context, "EASEMOB_APPKEY", "").replaceFirst("#", "/") + "/";
	}

	public static String getUniqueID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** MD5 of the UTF-8 bytes, as lower-case hex. */
	public static String getMd5Hash(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			SMTLog.e(TAG, e.getMessage());
			return null;
		}
	}

	/** The name in lower-case toneless pinyin; other characters stay as they are. */
	public static String getPingYin(String name) {
		if (name == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				SMTLog.e(TAG, e.getMessage());
			}
			sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
		}
		return sb.toString();
	}
}
