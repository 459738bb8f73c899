// Stand-in for the chat SDK's EMChat: the SDK's start. init hands the application context to
// EMChatManager and takes up the access token that the last login left in the preferences.
package com.ixsarex.chat;

import android.content.Context;

import com.easemob.user.EMUserManager;

public class EMChat {
	private static EMChat instance;
	boolean debugMode;

	public static synchronized EMChat getInstance() {
		if (instance == null) instance = new EMChat();
		return instance;
	}

	public void init(Context context) {
		EMChatManager.getInstance().context = context.getApplicationContext();
		if (EMChatConfig.getInstance().AccessToken == null) {
			EMChatConfig.getInstance().AccessToken = EMUserManager.getAccessToken(context);
		}
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
}
