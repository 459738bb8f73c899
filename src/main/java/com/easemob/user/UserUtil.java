/*
 * Builds per-user storage locations under the external storage root and creates the media folders
 * there. initDirs must run first, since every path getter prepends the pathPrefix it sets. Each
 * getter reads the current user name from EMUserManager and adds the APPKEY as an extra folder
 * when one is configured. For example, with pathName "app", APPKEY "k" and user "u", getImagePath
 * gives external/Android/data/app/k/u/image/. The avatar and download helpers create their folder
 * on demand, while the database and temp helpers only compute paths.
 */
package com.easemob.user;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class UserUtil {

	/**
	 * Null until initDirs runs.
	 */
	public static String pathPrefix = null;
	/**
	 * Creates only the voice, image, history and video folders; the netdisk folder is made later
	 * by getNetdiskDownloadPath.
	 */
	public static void initDirs(String pathName) {
		pathPrefix ="/Android/data/" + pathName + "/";
		
		if (!getVoicePath().exists()) {
			getVoicePath().mkdirs();
		}
		if (!getImagePath().exists()) {
			getImagePath().mkdirs();
		}
		if (!getHistoryPath().exists()) {
			getHistoryPath().mkdirs();
		}
		if (!getVideoPath().exists()) {
			getVideoPath().mkdirs();
		}
	}

	public static final String imagePath = "/image/";
	public static final String voicePath = "/voice/";
	public static final String videoPath = "/video/";
	public static final String historyPath ="/chat/";
	public static final String netdiskDownloadPath = "/netdisk/";
	public static final String meetingPath = "/meeting/";



	
	/**
	 * Without an APPKEY the user folder sits directly under the prefix, as in
	 * /Android/data/app/u/image/ for user "u".
	 */
	public static File getImagePath() {
		String path;
		if (EaseMobUserConfig.getInstance().APPKEY == null) {
			path = pathPrefix + EMUserManager.getInstance().getCurrentUserName() + imagePath;
		} else {
			path = pathPrefix +  EaseMobUserConfig.getInstance().APPKEY + "/"
					+ EMUserManager.getInstance().getCurrentUserName() + imagePath;
		}
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static File getVoicePath() {
		String path;
		if (EaseMobUserConfig.getInstance().APPKEY == null) {
			path = pathPrefix + EMUserManager.getInstance().getCurrentUserName() + voicePath;
		} else {
			path = pathPrefix + EaseMobUserConfig.getInstance().APPKEY + "/"
					+ EMUserManager.getInstance().getCurrentUserName() + voicePath;
		}

		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static File getVideoPath() {
		String path;
		if (EaseMobUserConfig.getInstance().APPKEY == null) {
			path = pathPrefix + EMUserManager.getInstance().getCurrentUserName() + videoPath;
		} else {
			path = pathPrefix + EaseMobUserConfig.getInstance().APPKEY + "/"
					+ EMUserManager.getInstance().getCurrentUserName() + videoPath;
		}
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static File getNetdiskDownloadDir() {
		String path;
		if (EaseMobUserConfig.getInstance().APPKEY == null) {
			path = pathPrefix + EMUserManager.getInstance().getCurrentUserName() + netdiskDownloadPath;
		} else {
			path = pathPrefix + EaseMobUserConfig.getInstance().APPKEY + "/"
					+ EMUserManager.getInstance().getCurrentUserName() + netdiskDownloadPath;
		}

		return new File(Environment.getExternalStorageDirectory(), path);
	}
	public static File getNetdiskDownloadPath(String fileName) {
		File dir = getNetdiskDownloadDir();
			// Runs when the folder is missing or when its name is taken by a plain file.
			if (!dir.exists() || dir.isFile()) {
			dir.mkdirs();
		}
		return new File(dir, fileName);
	}
	/**
	 * Serves as the shared base folder for avatars and for the per-database message files.
	 */
	public static File getHistoryPath() {
		String path;
		if (EaseMobUserConfig.getInstance().APPKEY == null) {
			path =pathPrefix + EMUserManager.getInstance().getCurrentUserName() + historyPath;
		} else {
			path = pathPrefix + EaseMobUserConfig.getInstance().APPKEY
					+ "/" + EMUserManager.getInstance().getCurrentUserName() + historyPath;
		}

		if (!Build.MODEL.equals("ZTE U930HD")) {
			return new File(Environment.getExternalStorageDirectory(), path);
		} else {
			return new File(Environment.getExternalStorageDirectory(), path);
		}
	}

	public static File getAvatorPath(String avatorName) {
		File dir = getHistoryPath();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, avatorName);
	}

	/**
	 * The thumbnail shares the avatar folder and is told apart by a "th" prefix, so a.png becomes
	 * tha.png.
	 */
	public static File getThumbAvatorPath(String avatorName) {
		File dir = getHistoryPath();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, "th" + avatorName);
	}

	/**
	 * Each dbName gets its own subfolder; this does not create it.
	 */
	public static File getMessagePath(String dbName) {
		// For example, dbName "d" resolves to the history folder plus d/Msg.db.
		return new File(UserUtil.getHistoryPath(), dbName + File.separator + "Msg.db");
	}

	public static File getPushMessagePath(String dbName) {
		// Uses the same layout as getMessagePath, with PushMsg.db in place of Msg.db.
		return new File(UserUtil.getHistoryPath(), dbName + File.separator + "PushMsg.db");
	}

	public static File getTempPath(File file) {
		// Appends .tmp to the absolute path, so the result sits beside the given file, as in a.db
		// becoming a.db.tmp.
		return new File(file.getAbsoluteFile() + ".tmp");
	}

	/**
	 * sd卡是否存在
	 */
	public static boolean sdCardIsExsit() {
		// Only the MEDIA_MOUNTED state counts, so a read-only mount returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
