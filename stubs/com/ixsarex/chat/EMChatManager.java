// Stand-in for the chat SDK's EMChatManager, login/logout/isConnected only (the chat SDK issue
// replaces this file). login checks the account's credentials against the account server.
package com.ixsarex.chat;

import com.easemob.user.EaseMobUser;
import com.ixsarex.EMCallBack;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EMChatManager {
	private static EMChatManager instance;
	private volatile boolean connected;
	String currentUser;

	public static synchronized EMChatManager getInstance() {
		if (instance == null) instance = new EMChatManager();
		return instance;
	}

	public void login(String username, String password, EMCallBack callback) {
		try {
			JSONObject body = new JSONObject();
			body.put("grant_type", "password");
			body.put("username", username);
			body.put("password", password);
			HttpURLConnection c = open("token", "POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = c.getResponseCode();
			JSONObject reply = read(c);
			if (code != 200) {
				callback.onError(EMCallBack.ERROR_EXCEPTION, reply.optString("error_description", "HTTP " + code));
				return;
			}
			currentUser = username;
			connected = true;
			callback.onSuccess();
		} catch (Exception e) {
			callback.onError(EMCallBack.ERROR_EXCEPTION, e.toString());
		}
	}

	public void logout() {
		connected = false;
		currentUser = null;
	}

	public boolean isConnected() {
		return connected;
	}

	static HttpURLConnection open(String path, String method) throws Exception {
		String appkey = EMChatConfig.getInstance().APPKEY;
		HttpURLConnection c = (HttpURLConnection) new URL(EaseMobUser.EASEMOB_API_URL + "/"
				+ appkey.replaceFirst("#", "/") + "/" + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(20000);
		c.setReadTimeout(30000);
		if (EMChatConfig.getInstance().AccessToken != null) {
			c.setRequestProperty("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
		}
		return c;
	}

	static JSONObject read(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) buf.write(b, 0, n);
			in.close();
		}
		String s = buf.toString("UTF-8").trim();
		return s.startsWith("{") ? new JSONObject(s) : new JSONObject();
	}
}
