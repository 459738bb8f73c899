/*
 * Plays one raw audio resource on the music stream and reports the end of playback through the
 * PlayStatus callback. Each playMedia call builds a fresh MediaPlayer and keeps it in mediaPlayer,
 * which pauseMedia, replay, stop and release then act on. An error during playback restarts it
 * through replay.
 */
package com.almefen.voip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

public class PlayRawMedia {

	private MediaPlayer mediaPlayer;
	/**
	 * 播放资源文件
	 */
	private int rawResId;

	private Context mContext;

	public PlayRawMedia(Context context, int rawResId) {
		this.rawResId = rawResId;
		mContext = context;
	}

	public void playMedia(final PlayRawMedia.PlayStatus playStatus) {
		// A player from an earlier call is stopped and freed before the new one starts.
		release();
		try {
			// MediaPlayer.create returns null when the resource cannot be prepared, so the next
			// call throws and the catch below logs it and shows a short toast instead of playing.
			mediaPlayer = MediaPlayer.create(mContext, rawResId);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					playStatus.playComplete();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Restarts from the beginning with a new player; playMedia frees this failed one
					// first, and the new player runs playComplete() when it ends.
					replay(playStatus);
					return false;
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "播放失败", Toast.LENGTH_SHORT).show();
		}
	}

	public void pauseMedia() {
		mediaPlayer.pause();
	}

	public void replay(final PlayRawMedia.PlayStatus playStatus) {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(0);
		}
		playMedia(playStatus);
	}

	public void stop() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;

			}
		}
	}

	/**
	 * Stops the player only if it is playing, but frees and clears any player, so repeat calls and
	 * calls before playMedia do nothing.
	 */
	public void release() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Turns the speakerphone on only when it is off; a null manager is ignored and exceptions are
	 * logged.
	 */
	public void openSpeaker(AudioManager audio) {
		try {
			if (audio != null)
				if (!audio.isSpeakerphoneOn())
					audio.setSpeakerphoneOn(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface PlayStatus {
		void playComplete();
	}

}
