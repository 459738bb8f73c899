/*
 * Takes its inputs as a positional Object array passed to execute and decodes the thumbnail with
 * ImageUtils.decodeScaleImage at 160 by 160 in the background. On the UI thread it caches the
 * bitmap under the thumbnail path and shows a 70 dp square copy. For received messages the target
 * view is found by its message-id tag, so a recycled row is not painted with the wrong image. The
 * click handler opens ShowBigImage with the local file when present, otherwise with the remote
 * path and secret, and sends a read ack for a received image the first time.
 */
package com.easemob.businesslink.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.easemob.businesslink.activity.ChatActivity;
import com.easemob.businesslink.activity.ShowBigImage;
import com.easemob.businesslink.adapter.VoicePlayClickListener;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.ImageCache;
import com.easemob.businesslink.utils.SMTLog;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.ImageMessageBody;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.ImageUtils;

import java.io.File;

/**
 * 缓存中没有时加载聊天图片的缩略图：放入ImageCache，显示在消息上，点击查看大图（同MessageAdapter.showImageView）
 * 参数：缩略图路径, 原图本地路径, 原图远程地址(发送的图片为null), ChatType, ImageView, Activity, EMMessage, ListView
 */
public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
	private static final String TAG = "LoadImageTask";
	private String thumbnailPath;
	private String localFullSizePath;
	private String remotePath;
	private ImageView iv;
	private Activity activity;
	private EMMessage message;
	private ListView listView;

	@Override
	protected Bitmap doInBackground(Object... args) {
		// The indexes must match the caller's argument order; a wrong type throws
		// ClassCastException on the background thread.
		thumbnailPath = (String) args[0];
		localFullSizePath = (String) args[1];
		remotePath = (String) args[2];
		iv = (ImageView) args[4];
		activity = (Activity) args[5];
		message = (EMMessage) args[6];
		listView = (ListView) args[7];
		if (thumbnailPath == null || !new File(thumbnailPath).exists()) {
			return null;
		}
		return ImageUtils.decodeScaleImage(thumbnailPath, 160, 160);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A missing or undecodable thumbnail leaves both the view and the cache untouched.
		if (bitmap == null) {
			return;
		}
		ImageCache.getInstance().put(thumbnailPath, bitmap);
		// 收到的图片：行可能已被复用，显示到当前标记为这条消息的ImageView上
		ImageView view = iv;
		if (message.direct == EMMessage.Direct.RECEIVE) {
			// A view tagged with the message id is used first; if none is found and the original
			// view now carries another message's tag, the bitmap is only cached.
			View tagged = listView == null ? null : listView.findViewWithTag(message.getMsgId());
			if (tagged instanceof ImageView) {
				view = (ImageView) tagged;
			} else if (!message.getMsgId().equals(iv.getTag())) {
				return;
			}
		}
		view.setImageBitmap(CommonUtils.convertBitmap(bitmap, CommonUtils.convertDipOrPx(activity, 70),
				CommonUtils.convertDipOrPx(activity, 70)));
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any playing voice is stopped before opening the full-size image.
				if (VoicePlayClickListener.currentPlayListener != null && ChatActivity.isPlaying) {
					VoicePlayClickListener.currentPlayListener.stopPlayVoice();
				}
				Intent intent = new Intent(activity, ShowBigImage.class);
				File file = new File(localFullSizePath);
				if (file.exists()) {
					intent.putExtra("uri", Uri.fromFile(file));
				} else {
					intent.putExtra("secret", ((ImageMessageBody) message.getBody()).getSecret());
					intent.putExtra("remotepath", remotePath);
					intent.putExtra("encrypt", true);
					intent.putExtra("fromUser", message.getFrom());
				}
				// 接收的图片查看大图时发送已读回执
				if (message.direct == EMMessage.Direct.RECEIVE && !message.isAcked) {
					message.isAcked = true;
					try {
						EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
					} catch (EaseMobException e) {
						SMTLog.e(TAG, e.getMessage());
					}
				}
				activity.startActivity(intent);
			}
		});
	}
}
