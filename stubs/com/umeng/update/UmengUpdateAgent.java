// Stands in for the outside update SDK: asks the account server (stubserver.UpdateHandler, at
// /app/version of the server named by the app's EASEMOB_API_URL meta-data) for the newest version
// and compares it with the app's own versionCode.
package com.umeng.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmengUpdateAgent {
	static final String DEFAULT_SERVER = "http://127.0.0.1:18080";
	static final String PATH = "/app/version";

	private static boolean onlyWifi = true;
	private static boolean autoPopup = true;
	private static UmengUpdateListener listener;

	public static void setUpdateOnlyWifi(boolean only) {
		onlyWifi = only;
	}

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	/** Checks in the background; the listener (and the popup, if on) get the answer on the main thread. */
	public static void update(final Context context) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread("update-check") {
			public void run() {
				final UpdateResponse res = new UpdateResponse();
				final int status = check(context, res);
				main.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onUpdateReturned(status, res);
						}
						if (status == 0 && autoPopup) {
							showUpdateDialog(context, res);
						}
					}
				});
			}
		}.start();
	}

	private static int check(Context context, UpdateResponse res) {
		if (onlyWifi) {
			NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (net == null || net.getType() != ConnectivityManager.TYPE_WIFI) {
				return 2;
			}
		}
		HttpURLConnection conn = null;
		try {
			int own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			conn = (HttpURLConnection) new URL(server(context) + PATH).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return 1; // no version published
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONObject v = new JSONObject(out.toString("UTF-8"));
			res.versionCode = v.getInt("versionCode");
			res.version = v.optString("versionName");
			res.path = v.optString("url");
			res.updateLog = v.optString("log");
			return res.versionCode > own ? 0 : 1;
		} catch (Exception e) {
			return 3;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String server(Context context) throws PackageManager.NameNotFoundException {
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		String url = info.metaData == null ? null : info.metaData.getString("EASEMOB_API_URL");
		if (TextUtils.isEmpty(url)) {
			return DEFAULT_SERVER;
		}
		return url.contains("://") ? url : "http://" + url;
	}

	/** Shows the new version and its log; "立即更新" opens its download address. */
	public static void showUpdateDialog(final Context context, final UpdateResponse res) {
		if (res == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("发现新版本 " + res.version);
		b.setMessage(res.updateLog);
		b.setNegativeButton("以后再说", null);
		if (!TextUtils.isEmpty(res.path)) {
			b.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The address goes to whichever app handles viewing it, unlike the update
					// SDK's own dialog, which downloads the new package itself.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(res.path));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			});
		}
		b.show();
	}
}
