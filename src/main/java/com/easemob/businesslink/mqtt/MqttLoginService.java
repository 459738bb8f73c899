/*
 * Each start command reads the saved credentials, and stops the service when either is empty.
 * Otherwise it logs in on a background thread, unless already connected or a login is in progress.
 * The volatile logining flag prevents parallel logins and is cleared in both callbacks.
 * START_STICKY asks the system to restart the service after it is killed.
 */
package com.easemob.businesslink.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.easemob.businesslink.BusinesslinkApplication;
import com.ixsarex.EMCallBack;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.util.EMLog;

/**
 * 推送服务（开机时由StartPushServiceReceiver启动）：用保存的账号密码连上聊天服务器，
 * 之后的新消息由聊天SDK通知。已连接或没有保存的账号时什么也不做。
 */
public class MqttLoginService extends Service {
	private static final String TAG = "MqttLoginService";
	private volatile boolean logining;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String username = BusinesslinkApplication.getInstance().getUserName();
		final String password = BusinesslinkApplication.getInstance().getPassword();
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (!logining && !EMChatManager.getInstance().isConnected()) {
			// Set before the thread starts, so a second onStartCommand arriving meanwhile does not
			// start another login.
			logining = true;
			new Thread(new Runnable() {
				public void run() {
					EMChatManager.getInstance().login(username, password, new EMCallBack() {
						@Override
						public void onSuccess() {
							logining = false;
							EMLog.d(TAG, "chat connection up for " + username);
						}

						@Override
						public void onError(int code, String error) {
							logining = false;
							EMLog.e(TAG, "login " + username + " failed: " + error);
						}

						@Override
						public void onProgress(int progress, String status) {
						}
					});
				}
			}).start();
		}
		return START_STICKY;
	}
}
