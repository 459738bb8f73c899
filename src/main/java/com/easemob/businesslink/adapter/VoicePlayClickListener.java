/*
 * Plays a voice message's local file with a new MediaPlayer on each click, and stops on a second
 * click or on completion. The static currentPlayListener and ChatActivity.isPlaying are shared
 * state: onClick first stops whatever is playing, and returns without replaying when the click was
 * on the same message, so a click toggles playback. stopPlayVoice resets the icon, the message's
 * voiceplaying attribute and the shared state. Both start and stop are reported to
 * OnVoiceStopListener once a holder has been set.
 */
package com.easemob.businesslink.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.ChatActivity;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUser;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.VoiceMessageBody;

import java.io.File;

/**
 * 点击播放语音消息，再点一次停止。同一时间只播放一条（currentPlayListener）。
 * 播放中消息带属性"voiceplaying"，ChatActivity.isPlaying为true，MessageAdapter据此显示动画。
 * 收到的普通语音播放时发送已读回执；阅后即焚语音由OnVoiceStopListener暂停/重启销毁计时，回执在销毁时发送。
 */
public class VoicePlayClickListener implements View.OnClickListener {
	private static final String TAG = "VoicePlayClickListener";
	public static VoicePlayClickListener currentPlayListener = null;

	private EMMessage message;
	private ImageView voiceIconView;
	private ImageView iv_read_status;
	private ChatActivity activity;
	private OnVoiceStopListener onVoiceStopListener;
	private MessageAdapter.ViewHolder holder;
	private MediaPlayer mediaPlayer;
	private AnimationDrawable voiceAnimation;

	public VoicePlayClickListener(EMMessage message, ImageView voiceIconView, ImageView iv_read_status,
			MessageAdapter adapter, ChatActivity activity, EMUser user, OnVoiceStopListener onVoiceStopListener) {
		this.message = message;
		this.voiceIconView = voiceIconView;
		this.iv_read_status = iv_read_status;
		this.activity = activity;
		this.onVoiceStopListener = onVoiceStopListener;
	}

	/**
	 * Lets a recycled row's views be swapped in, since showAnimation and stopPlayVoice draw on
	 * whatever views are set at that moment.
	 */
	public void setVoiceIconView(ImageView voiceIconView) {
		this.voiceIconView = voiceIconView;
	}

	public void setIv_read_status(ImageView iv_read_status) {
		this.iv_read_status = iv_read_status;
	}

	public void setHolder(MessageAdapter.ViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		if (ChatActivity.isPlaying && currentPlayListener != null) {
			// Messages are compared by id rather than by listener, so a new listener made for the
			// same message on a rebuilt row still counts as the same one.
			boolean same = currentPlayListener.message.getMsgId().equals(message.getMsgId());
			currentPlayListener.stopPlayVoice();
			if (same) {
				return;
			}
		}
		String path = ((VoiceMessageBody) message.getBody()).getLocalUrl();
		if (path != null && new File(path).exists()) {
			playVoice(path);
		} else if (message.status == EMMessage.Status.INPROGRESS) {
			Toast.makeText(activity, R.string.loading_voice_file, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
		}
	}

	public void playVoice(String filePath) {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayVoice();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			// When setDataSource or prepare fails, the player is released and no shared state is
			// set, so isPlaying and currentPlayListener are left as they were.
			SMTLog.e(TAG, e.getMessage());
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(activity, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
			return;
		}
		ChatActivity.isPlaying = true;
		currentPlayListener = this;
		message.setAttribute("voiceplaying", true);
		showAnimation();
		boolean readedDestory = message.getBooleanAttribute("isReadedDestoryMsg", false);
		// Only received messages that are not burn-after-reading and not yet acked send a read
		// ack. isAcked is set before the call, so a failed ack is not retried on the next play.
		if (message.direct == EMMessage.Direct.RECEIVE && !readedDestory && !message.isAcked) {
			message.isAcked = true;
			if (iv_read_status != null) {
				iv_read_status.setVisibility(View.INVISIBLE);
			}
			try {
				EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
			} catch (Exception e) {
				SMTLog.e(TAG, e.getMessage());
			}
		}
		if (onVoiceStopListener != null && holder != null) {
			onVoiceStopListener.onStart(holder);
		}
	}

	public void stopPlayVoice() {
		if (voiceAnimation != null) {
			voiceAnimation.stop();
			voiceAnimation = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		ChatActivity.isPlaying = false;
		// A stale listener that stops itself does not clear a newer listener's slot.
		if (currentPlayListener == this) {
			currentPlayListener = null;
		}
		message.setAttribute("voiceplaying", false);
		voiceIconView.setImageResource(iconRes(false));
		if (onVoiceStopListener != null && holder != null) {
			onVoiceStopListener.onStop(holder);
		}
	}

	private void showAnimation() {
		voiceIconView.setImageResource(iconRes(true));
		// The playing icon resources are animation lists, so the drawable is cast to
		// AnimationDrawable and started.
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	/** 与MessageAdapter一致：按方向和是否阅后即焚选择静止图标或播放动画 */
	private int iconRes(boolean playing) {
		boolean readedDestory = message.getBooleanAttribute("isReadedDestoryMsg", false);
		if (message.direct == EMMessage.Direct.RECEIVE) {
			if (playing) {
				return readedDestory ? R.anim.voice_readed_destory_from_icon : R.anim.voice_from_icon;
			}
			return readedDestory ? R.drawable.chat_readed_destory_voice : R.drawable.chatfrom_voice_playing;
		}
		if (playing) {
			return readedDestory ? R.anim.voice_readed_destory_to_icon : R.anim.voice_to_icon;
		}
		return readedDestory ? R.drawable.chatto_readed_destory_voice : R.drawable.chatto_voice_playing;
	}

	public static interface OnVoiceStopListener {
		void onStart(MessageAdapter.ViewHolder vh);

		void onStop(MessageAdapter.ViewHolder vh);
	}
}
