// Stand-in for the chat SDK's EasyUtils: looks up a string resource of the app by its name.
package com.ixsarex.util;

import android.content.Context;

public class EasyUtils {
	public static String getAppResourceString(Context context, String resName) {
		int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
		return id == 0 ? "" : context.getString(id);
	}
}
