// Stand-in for the chat SDK's EMChatConfig: the appkey, the access token (from the last login) and
// the address of the file store, the account server.
package com.ixsarex.chat;

import com.easemob.user.EaseMobUser;
import com.easemob.user.EaseMobUserConfig;

public class EMChatConfig {
	private static EMChatConfig instance;
	public String APPKEY;
	public String AccessToken;

	public static synchronized EMChatConfig getInstance() {
		if (instance == null) instance = new EMChatConfig();
		if (instance.APPKEY == null) instance.APPKEY = EaseMobUserConfig.getInstance().APPKEY;
		return instance;
	}

	/** Files live on the account server (meta-data EASEMOB_API_URL). */
	public String getStorageUrl() {
		return EaseMobUser.EASEMOB_API_URL;
	}

	public boolean getIsHttps() {
		return getStorageUrl() != null && getStorageUrl().startsWith("https");
	}
}
