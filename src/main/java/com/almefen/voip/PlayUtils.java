/*
 * Keeps one looping MediaPlayer for the ringtone. playMedia first calls release, so repeated calls
 * never stack players. It then tries the given URI and falls back to the bundled raw resource when
 * the URI is empty or fails to start. stop halts playback but keeps the player, and release is
 * what frees it and clears the field.
 */
package com.almefen.voip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.SMTLog;

/**
 * 来电铃声：播放联系人的铃声或设置里的铃声（songUri），没有或无法播放时用应用自带的来电铃声（raw/income），循环播放直到 stop()。
 */
public class PlayUtils {
	private static final String TAG = "PlayUtils";
	private MediaPlayer mediaPlayer;
	private Context mContext;
	private String songUri;

	public PlayUtils(Context context, String songUri) {
		mContext = context;
		this.songUri = songUri;
	}

	public void playMedia() {
		release();
		if (!TextUtils.isEmpty(songUri) && start(Uri.parse(songUri))) {
			return;
		}
		start(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.income));
	}

	/**
	 * Builds a fresh player per attempt and stores it in mediaPlayer only after start succeeds. On
	 * any failure the half-built player is released here, so nothing leaks and the field stays as
	 * release left it.
	 */
	private boolean start(Uri uri) {
		if (uri == null) {
			return false;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(mContext, uri);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setLooping(true);
			player.prepare();
			player.start();
			mediaPlayer = player;
			return true;
		} catch (Exception e) {
			SMTLog.e(TAG, "play " + uri + " failed: " + e.getMessage());
			player.release();
			return false;
		}
	}

	/**
	 * 停止播放，可重复调用
	 */
	public void stop() {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			} catch (IllegalStateException e) {
				SMTLog.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * 停止并释放播放器，可重复调用
	 */
	public void release() {
		stop();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void openSpeaker(AudioManager audio) {
		// 来电铃声从扬声器外放
		if (audio != null && !audio.isSpeakerphoneOn()) {
			audio.setSpeakerphoneOn(true);
		}
	}
}
