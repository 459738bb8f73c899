/*
 * Maps remote image URLs to local files in the image directory by keeping the text after the last
 * "/", adding "th" for thumbnails; for example, a URL ending in /abc.jpg gives abc.jpg and
 * thabc.jpg.
 */
package com.easemob.businesslink.task;

import com.easemob.user.UserUtil;

/**
 * 收到的图片由聊天SDK下载到图片目录：原图以远程文件名保存，缩略图在前面加"th"。
 * 这里按远程地址给出对应的本地路径（ShowBigImage下载原图时也存到同一位置）。
 */
public class DownloadImageTask {

	public static String getImagePath(String remoteUrl) {
		return UserUtil.getImagePath().getAbsolutePath() + "/" + remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1);
	}

	public static String getThumbnailImagePath(String thumbRemoteUrl) {
		return UserUtil.getImagePath().getAbsolutePath() + "/th"
				+ thumbRemoteUrl.substring(thumbRemoteUrl.lastIndexOf("/") + 1);
	}
}
