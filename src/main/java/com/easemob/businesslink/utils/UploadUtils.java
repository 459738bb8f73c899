/*
 * Uploads one local file as a multipart HTTP POST on a new background thread and reports progress,
 * success or failure through a callback. The constructor sets the base server URL, adding an http
 * or https scheme when it is missing, in a static field shared by all instances.
 * sendFiletoServerHttp then appends the app id and remote path, adds form parts and any extra
 * headers, and sends the file. Progress is measured against totalSize, which is set from the
 * entity length before the request runs. The whole response body is passed to onSuccess as one
 * string unless its last line reports an invalid file.
 */
package com.easemob.businesslink.utils;

import android.content.Context;

import com.ixsarex.cloud.CustomMultiPartEntity;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UploadUtils {
	public static final String TAG = "UploadUtils";
	/**
	 * Static, so constructing another instance changes the base URL used by every later upload.
	 */
	private static String USER_SERVER_URL;
	private Context appContext;
	/**
	 * Length of the full multipart body; it is set before execute and used by the progress
	 * listener as the denominator.
	 */
	private long totalSize;

	/**
	 * 
	 * @param appContext
	 *            application 级别的context
	 * @param userServerUrl
	 *            上传服务器地址
	 */
	public UploadUtils(Context appContext, String userServerUrl) {
		// Keeps the application context so the instance never holds a reference to an Activity.
		this.appContext = appContext.getApplicationContext();
		if (userServerUrl.startsWith("http")) {
			USER_SERVER_URL = userServerUrl;
		} else {
			if (EMChatConfig.getInstance().getIsHttps()) {
				USER_SERVER_URL = "https://" + userServerUrl;
			} else {
				USER_SERVER_URL = "http://" + userServerUrl;
			}
		}
	}

	public void uploadFileInBackground(final String localFilePath,
			final String remoteFilePath, final String appId, final String jid,
			final Map<String, String> headers,
			final CloudOperationCallback callback) {

		// Exceptions thrown by the upload reach the callback's onError as the exception text;
		// validation failures call onError themselves and return false.
		Thread thread = new Thread() {
			public void run() {
				try {
					sendFiletoServerHttp(localFilePath, remoteFilePath, appId,
							jid, headers, callback);
				} catch (Exception e) {
					e.printStackTrace();
					callback.onError(e.toString());
				}
			}
		};
		thread.start();
	}

	private boolean sendFiletoServerHttp(String localFilePath,
			String remoteFilePath, String appId, String jid,
			Map<String, String> headers, final CloudOperationCallback listener)
			throws EaseMobException {
		File sourceFile = new File(localFilePath);
		// isFile is false both for paths that do not exist and for directories.
		if (!sourceFile.isFile()) {
			EMLog.e(TAG, "Source file doesn't exist");
			listener.onError("Source file doesn't exist");
			return false;
		}
		// The limit is 10 * 1024 * 1024 = 10485760 bytes; a file of exactly that size is still
		// accepted.
		if (sourceFile.length() > 10 * 1024 * 1024) {
			listener.onError("file doesn't bigger than 10 M");
			return false;
		}
		String url = USER_SERVER_URL;
		if ((url != null) && (!url.endsWith("/")))
			url = url + "/";
		// Only the first '#' becomes a path separator, so the app id "org#app" adds "org/app/" to
		// the URL.
		if (appId != null) {
			// 将appId中的"#" 替换为"/"

			url = url + appId.replaceFirst("#", "/") + "/";
		}
		// A remote path that starts with "http" replaces everything built so far, including the
		// app id segment.
		if (!remoteFilePath.startsWith("http")) {

			url = url + remoteFilePath;
		} else {
			url = remoteFilePath;
		}

		DefaultHttpClient httpclient = null;
		try {

			HttpPost httpPost = new HttpPost(url);

			CustomMultiPartEntity reqEntity = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
							
							// Reports percent sent; for example, 512 of 1024 bytes gives 50,
							// because float division keeps the fraction until the int cast
							// truncates it.
							listener.onProgress((int) ((num / (float) totalSize) * 100));
						}
					});
			if (appId != null) {
				reqEntity.addPart("app", new StringBody(appId));
			}

			if (jid != null) {
				reqEntity.addPart("id", new StringBody(jid));
			}
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					httpPost.addHeader(entry.getKey(), entry.getValue());
				}
			}
			String mimeType = "image/png";
			String filename = remoteFilePath;
			// Splits only when a slash appears after position 0: "a/b/c.png" sends path "a/b" and
			// filename "/c.png", keeping the slash because the substring starts at lastIndexOf,
			// while "/c.png" is sent unsplit.
			if (filename.indexOf("/") > 0) {
				String path = filename.substring(0,
						filename.lastIndexOf("/"));
				filename = filename.substring(filename.lastIndexOf("/"));
				reqEntity.addPart("path", new StringBody(path));
			}
			// Only names ending in .3gp or .amr switch to audio/3gp; every other file is still
			// labelled image/png.
			if (sourceFile.getName().endsWith(".3gp")
					|| sourceFile.getName().endsWith(".amr")) {
				mimeType = "audio/3gp";
			}

			reqEntity.addPart("file", new FileBody(sourceFile, filename,
					mimeType, "UTF-8"));
			// Read after all parts have been added, so the length covers every part.
			totalSize = reqEntity.getContentLength();
			httpPost.setEntity(reqEntity);

			HttpParams httpParams = new BasicHttpParams();
			// Timeouts are in milliseconds: 20 seconds to connect and 60 seconds for socket reads.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000); // 连接超时

			HttpConnectionParams.setSoTimeout(httpParams, 60000); // 读取超时

			HttpConnectionParams.setTcpNoDelay(httpParams, true);

			httpclient = new DefaultHttpClient(httpParams);
			
			httpclient
					.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
			httpclient.setReuseStrategy(new DefaultConnectionReuseStrategy());

			httpPost.setHeader("Connection", "Keep-Alive");
			HttpResponse response = httpclient.execute(httpPost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			String line = "";
			String lastLine = "";
			StringBuilder result = new StringBuilder();
			// Lines are joined without separators, and lastLine keeps only the final line for the
			// invalid-file check.
			while ((line = rd.readLine()) != null) {

				EMLog.d(TAG, "RESULT Message: " + line);
				lastLine = line;
				result.append(line);
			}
			rd.close();
			
			
			EMLog.d(TAG, "server resp:" + response.getStatusLine());

			// Success is judged from the body text alone; the status line is only logged.
			if ((lastLine != null) && (lastLine.contains("Invalid file"))) {
				listener.onError("Invalid file");
				return false;
			}
			// Sends a final 100 so listeners see completion before onSuccess.
			listener.onProgress(100);
			listener.onSuccess(result.toString());

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is rethrown as the declared checked exception, carrying only the
			// message; uploadFileInBackground turns it into onError.
			throw new EaseMobException(e.getMessage());
		} finally {
			if (httpclient != null) {
				// A new client is built for each upload, so shutting down its connection manager
				// releases that upload's connections.
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

}
