// Stands in for the outside VoIP SDK's log helper: writes to the Android log while printing is on.
package com.hisun.phone.core.voice.util;

import android.util.Log;

public class Log4Util {
	private static boolean print = true;

	public static void init(boolean enable) {
		print = enable;
	}

	public static void setPrint(boolean enable) {
		print = enable;
	}

	public static void d(String tag, String msg) {
		if (print && msg != null) {
			Log.d(tag, msg);
		}
	}
}
