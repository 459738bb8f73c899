/*
 * Uploads a small file through UploadUtils to the local server that AccountTestSupport starts,
 * takes the uuid from the JSON answer and stores it as the user's avatar URL. updateLocalUser is
 * then expected to fetch the thumbnail in the background. The test polls until that file appears
 * holding the uploaded bytes.
 */
package com.easemob.businesslink.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.easemob.user.AccountTestSupport;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.cloud.CloudOperationCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadUtilsTest {
	@Before
	public void startServer() throws Exception {
		AccountTestSupport.start();
	}

	@After
	public void stopServer() {
		AccountTestSupport.stop();
	}

	@Test
	public void uploadedAvatarDownloadsAgain() throws Exception {
		EMUser me = (EMUser) AccountTestSupport.login("13800000001", "123456");
		File avatar = UserUtil.getAvatorPath("avatar1");
		// The content is not an image. Only bytes are compared, so the thumbnail must be an
		// unchanged copy.
		byte[] content = "not really a png".getBytes("UTF-8");
		Files.write(avatar.toPath(), content);
		// As the profile screen does: the token as appId, the avator folder as the remote path.
		String remote = "http://127.0.0.1:18080/org/app/avator/";
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
		// The callback runs on another thread and hands over one result. A string starting with
		// "error" from onError, or a null from a timeout, makes the parse below throw instead of
		// waiting forever.
		final BlockingQueue<String> result = new ArrayBlockingQueue<String>(1);
		new UploadUtils(RuntimeEnvironment.getApplication(), EMChatConfig.getInstance().getStorageUrl())
				.uploadFileInBackground(avatar.getPath(), remote, EMChatConfig.getInstance().AccessToken, null, headers,
						new CloudOperationCallback() {
							public void onSuccess(String uri) {
								result.add(uri);
							}

							// Progress is ignored; only the final result matters.
							public void onProgress(int progress) {
							}

							public void onError(String message) {
								result.add("error " + message);
							}
						});
		// The first entity's uuid names the stored file and is appended to the remote path.
		String uuid = new JSONObject(result.poll(30, TimeUnit.SECONDS)).getJSONArray("entities").getJSONObject(0).getString("uuid");

		me.setAvatorUrl(remote + uuid);
		EMUserManager.getInstance().updateLocalUser(me);
		File thumb = UserUtil.getThumbAvatorPath(uuid);
		// Up to 300 checks 100 ms apart, about 30 seconds, the same as the upload wait.
		for (int i = 0; i < 300 && !thumb.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(thumb.exists());
		assertArrayEquals(content, Files.readAllBytes(thumb.toPath()));
	}
}
