/*
 * One-to-one chat screen built on EMChatManager and MessageAdapter. Each compose path (text,
 * picture, camera, location, card, voice) builds an EMMessage and passes it to sendMessage, which
 * refreshes the list immediately and again when the SDK reports success or error. Results from
 * child activities, including those MessageAdapter starts with this activity, all return through
 * onActivityResult and are dispatched by request code. The static activityInstance points to the
 * foreground chat screen.
 */
package com.easemob.businesslink.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.adapter.MessageAdapter;
import com.easemob.businesslink.adapter.VoicePlayClickListener;
import com.easemob.businesslink.task.DownloadImageTask;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.ixsarex.EMCallBack;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.ImageMessageBody;
import com.ixsarex.chat.LocationMessageBody;
import com.ixsarex.chat.TextMessageBody;
import com.ixsarex.chat.VoiceMessageBody;
import com.ixsarex.exceptions.EaseMobException;

import org.json.JSONObject;

import java.io.File;

/**
 * 单聊界面
 * extras: userId（对方）, isFromContacts, fromfeedback（"feedback"为意见反馈）, forward_card_id
 * 处理MessageAdapter在本界面发起的请求：3 长按菜单，5~14 重发，20 阅后即焚大图，22 名片详情
 */
public class ChatActivity extends BaseActivity {
	private static final String TAG = "ChatActivity";
	public static final int REQUEST_CODE_CONTEXT_MENU = 3;
	public static final int REQUEST_CODE_SHOW_BIG_IMAGE = 20;
	public static final int REQUEST_CODE_CARD_DETAILS = 22;
	private static final int REQUEST_CODE_FORWARD = 30;
	private static final int REQUEST_CODE_LOCATION = 31;
	private static final int REQUEST_CODE_CARD = 32;
	private static final int REQUEST_CODE_LOCAL_PICTURE = 33;
	private static final int REQUEST_CODE_CAMERA = 34;

	/** 正在播放语音（VoicePlayClickListener维护） */
	public static boolean isPlaying = false;
	/**
	 * Set in setUpView and onResume, and cleared in onDestroy only while it still points to this
	 * instance, so an older screen closing does not clear a newer one.
	 */
	public static ChatActivity activityInstance = null;

	private TextView nameView;
	private ListView listView;
	private EditText mEditTextContent;
	private View buttonSend;
	private View buttonMore;
	private View buttonSmile;
	private View moreView;
	private View buttonBack;
	private View buttonPressToSpeak;
	private View recordingContainer;
	/** 阅后即焚模式：发出的文字、图片、语音对方看过即焚 */
	private boolean readedDestory;
	/**
	 * Target file of the camera request, read back for REQUEST_CODE_CAMERA because the camera
	 * reply may carry no data.
	 */
	private File cameraFile;
	private MediaRecorder recorder;
	private File voiceFile;
	/**
	 * Start of the current recording in milliseconds; the duration is measured from it on release.
	 */
	private long recordStart;

	private String toChatUsername;
	private MessageAdapter adapter;
	/** 长按菜单选了转发的消息，选好联系人后发出 */
	private EMMessage forwardMsg;

	/** 聊天SDK的新消息和已读回执广播 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other conversations are ignored. Only new messages scroll to the
			// bottom; read receipts just redraw.
			if (toChatUsername.equals(intent.getStringExtra("from"))) {
				refresh();
				if (intent.getAction().endsWith(".NEW_MESSAGE")) {
					listView.setSelection(listView.getCount() - 1);
				}
			}
		}
	};

	@Override
	protected int getContentViewID() {
		return R.layout.activity_chat;
	}

	@Override
	protected void findViewById() {
		nameView = (TextView) findViewById(R.id.name);
		listView = (ListView) findViewById(R.id.list);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		buttonSend = findViewById(R.id.btn_send);
		buttonMore = findViewById(R.id.btn_more);
		buttonSmile = findViewById(R.id.btn_smile);
		moreView = findViewById(R.id.more);
		buttonBack = findViewById(R.id.btn_back);
		buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
		recordingContainer = findViewById(R.id.recording_container);
		for (int id : new int[] { R.id.btn_picture, R.id.btn_take_picture, R.id.btn_location, R.id.btn_user_card,
				R.id.btn_readed_destory, R.id.btn_set_mode_voice, R.id.btn_set_mode_keyboard }) {
			findViewById(id).setOnClickListener(this);
		}
		// Voice input uses raw touch events instead of clicks so that press and release can be
		// told apart.
		buttonPressToSpeak.setOnTouchListener(new PressToSpeakListener());
	}

	@Override
	protected void setUpView() {
		activityInstance = this;
		toChatUsername = getIntent().getStringExtra("userId");
		EMUser user = EMUserManager.getInstance().getUserByName(toChatUsername);
		// A partner missing from the local user list still gets a bare EMUser, so the title and
		// the adapter have a user to work with.
		if (user == null) {
			user = new EMUser(toChatUsername);
		}
		setTitleName(user);
		adapter = new MessageAdapter(this, user, 1, listView);
		listView.setAdapter(adapter);
		listView.setSelection(listView.getCount() - 1);
		buttonSend.setOnClickListener(this);
		buttonMore.setOnClickListener(this);
		buttonSmile.setOnClickListener(this);
		buttonBack.setOnClickListener(this);

		// Both actions are prefixed with the package name; onReceive tells them apart by the
		// .NEW_MESSAGE suffix.
		IntentFilter filter = new IntentFilter(getPackageName() + ".chat.NEW_MESSAGE");
		filter.addAction(getPackageName() + ".chat.ACK");
		registerReceiver(msgReceiver, filter);
		// 联系人详情里“发送名片”
		String card = getIntent().getStringExtra("forward_card_id");
		if (!TextUtils.isEmpty(card)) {
			// Sent only after the adapter and receiver are set up, because sendMessage refreshes
			// the adapter and scrolls the list.
			sendCard(card);
		}
	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			String content = mEditTextContent.getText().toString();
			// Input that is only whitespace is not sent, but a message that is sent keeps its
			// original spacing.
			if (!TextUtils.isEmpty(content.trim())) {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
				message.addBody(new TextMessageBody(content));
				message.setTo(toChatUsername);
				if (readedDestory) {
					// The burn-after-reading flag travels as a message attribute. Text, picture
					// and voice sends set it; location, card and forwarded messages do not.
					message.setAttribute("isReadedDestoryMsg", true);
				}
				sendMessage(message);
				mEditTextContent.setText("");
			}
			break;
		case R.id.btn_more:
			moreView.setVisibility(moreView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.btn_smile:
			moreView.setVisibility(View.GONE);
			new SmileyDialog(this, mEditTextContent.getText()).show();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_picture:
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_LOCAL_PICTURE);
			break;
		case R.id.btn_take_picture:
			// Named by the current millisecond, so each photo gets a new file. mkdirs makes sure
			// the directory exists before the camera writes there.
			cameraFile = new File(UserUtil.getImagePath(), System.currentTimeMillis() + ".jpg");
			cameraFile.getParentFile().mkdirs();
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(cameraFile)), REQUEST_CODE_CAMERA);
			break;
		case R.id.btn_location:
			startActivityForResult(new Intent(this, BaiduMapActivity.class), REQUEST_CODE_LOCATION);
			break;
		case R.id.btn_user_card:
			startActivityForResult(new Intent(this, PickContactNoCheckboxActivity.class), REQUEST_CODE_CARD);
			break;
		case R.id.btn_readed_destory:
			// The button's selected state mirrors the mode, and the hint toast appears only when
			// switching the mode on.
			readedDestory = !readedDestory;
			v.setSelected(readedDestory);
			if (readedDestory) {
				showBaseToast(R.string.into_readed_destory_hint);
			}
			break;
		case R.id.btn_set_mode_voice:
		case R.id.btn_set_mode_keyboard:
			// Both mode buttons share one branch. Voice mode shows press-to-speak and the keyboard
			// button and hides the text box and the voice button; keyboard mode does the reverse.
			boolean voice = v.getId() == R.id.btn_set_mode_voice;
			buttonPressToSpeak.setVisibility(voice ? View.VISIBLE : View.GONE);
			mEditTextContent.setVisibility(voice ? View.GONE : View.VISIBLE);
			findViewById(R.id.btn_set_mode_voice).setVisibility(voice ? View.GONE : View.VISIBLE);
			findViewById(R.id.btn_set_mode_keyboard).setVisibility(voice ? View.VISIBLE : View.GONE);
			moreView.setVisibility(View.GONE);
			break;
		}
	}

	/** 消息行头像的onClick */
	public void onTouchHead(View view) {
		adapter.onTouchHead(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 聊天界面叠开时，MessageAdapter用的是前台这一个
		activityInstance = this;
		EMChatManager.getInstance().activityResumed();
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops voice playback when leaving the screen so audio does not keep playing behind
		// another screen.
		if (VoicePlayClickListener.currentPlayListener != null && isPlaying) {
			VoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(msgReceiver);
		if (activityInstance == this) {
			activityInstance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handled before the result-code check, because the details screen may have saved the
		// partner whatever result it returns.
		if (requestCode == REQUEST_CODE_CARD_DETAILS) {
			// 名片详情里可能保存了对方为联系人
			EMUser user = EMUserManager.getInstance().getUserByName(toChatUsername);
			if (user != null) {
				setTitleName(user);
				adapter.setUser(user);
			}
			return;
		}
		// Camera replies may come without data because the image goes to cameraFile. Every other
		// case below reads data, so past this line data is non-null for them.
		if (resultCode != RESULT_OK || (data == null && requestCode != REQUEST_CODE_CAMERA)) {
			return;
		}
		// The list row the request started from, or -1 when the reply carries none.
		int position = data == null ? -1 : data.getIntExtra("position", -1);
		switch (requestCode) {
		case REQUEST_CODE_LOCATION:
			EMMessage location = EMMessage.createSendMessage(EMMessage.Type.LOCATION);
			location.addBody(new LocationMessageBody(data.getStringExtra("address"), data.getDoubleExtra("latitude", 0),
					data.getDoubleExtra("longitude", 0)));
			location.setTo(toChatUsername);
			sendMessage(location);
			break;
		case REQUEST_CODE_CARD:
			sendCard(data.getStringExtra("username"));
			break;
		case REQUEST_CODE_LOCAL_PICTURE:
			sendPicture(getPicturePath(data.getData()));
			break;
		case REQUEST_CODE_CAMERA:
			sendPicture(cameraFile.getAbsolutePath());
			break;
		case REQUEST_CODE_CONTEXT_MENU:
			// The reply gives the chosen action, and the message is looked up by its row position.
			onContextMenu(data.getIntExtra("action", 0), adapter.getItem(position));
			break;
		case 5: // 重发：状态回到CREATE，MessageAdapter显示时重新发送
		case 6:
		case 7:
		case 8:
		case 10:
		case 14:
			// A null item, as for a position that no longer maps to a row, leaves the list
			// untouched.
			EMMessage failed = adapter.getItem(position);
			if (failed != null) {
				failed.status = EMMessage.Status.CREATE;
				refresh();
			}
			break;
		case REQUEST_CODE_SHOW_BIG_IMAGE:
			EMMessage destroy = adapter.getItem(data.getStringExtra("msgId"));
			if (destroy == null) {
				break;
			}
			// A reply of 3 stores 3 in destoryInTime, so the row resumes its countdown from there.
			// A reply of 0, or no value, means fully viewed: a read ack is sent and the message is
			// removed from the conversation.
			int progress = data.getIntExtra("currentProgress", 0);
			if (progress > 0) {
				// 没看完：剩余时间交回列表继续倒计时
				destroy.setAttribute("destoryInTime", progress);
			} else {
				try {
					EMChatManager.getInstance().ackMessageRead(destroy.getFrom(), destroy.getMsgId());
				} catch (EaseMobException e) {
					SMTLog.e(TAG, e.getMessage());
				}
				// Removed even when the ack throws; that failure is only logged.
				EMChatManager.getInstance().getConversation(toChatUsername).removeMessage(destroy.getMsgId());
			}
			refresh();
			break;
		case REQUEST_CODE_FORWARD:
			// forwardMsg was kept when the menu chose forward; the picked contact arrives as
			// username.
			forward(forwardMsg, data.getStringExtra("username"));
			break;
		}
	}

	private void onContextMenu(int action, EMMessage message) {
		if (message == null) {
			return;
		}
		if (action == ContextMenu.ACTION_COPY) {
			// Copy starts from the text body. For a card message the card's mobile replaces it,
			// and any parse failure keeps the plain text.
			String text = ((TextMessageBody) message.getBody()).getMessage();
			try {
				// 名片复制号码
				text = new JSONObject(message.getStringAttribute("usercard")).optString("mobile");
			} catch (Exception e) {
			}
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
		} else if (action == ContextMenu.ACTION_DELETE) {
			EMChatManager.getInstance().getConversation(toChatUsername).removeMessage(message.getMsgId());
			refresh();
		} else if (action == ContextMenu.ACTION_FORWARD) {
			forwardMsg = message;
			// The message is kept in a field because the contact picker answers later through
			// onActivityResult.
			startActivityForResult(new Intent(this, PickContactNoCheckboxActivity.class), REQUEST_CODE_FORWARD);
		}
	}

	/** 把消息的内容（文字/名片、位置、图片）作为新消息发给to */
	private void forward(EMMessage source, String to) {
		if (source == null || TextUtils.isEmpty(to)) {
			return;
		}
		// A new message of the same type is built instead of reusing the original object, and its
		// body is copied per type below.
		EMMessage message = EMMessage.createSendMessage(source.getType());
		if (source.getType() == EMMessage.Type.TXT) {
			message.addBody(new TextMessageBody(((TextMessageBody) source.getBody()).getMessage()));
			try {
				// Copies the card attribute so a forwarded card stays a card; a failed lookup is
				// ignored, and plain text forwards as is.
				message.setAttribute("usercard", source.getStringAttribute("usercard"));
			} catch (EaseMobException e) {
			}
		} else if (source.getType() == EMMessage.Type.LOCATION) {
			LocationMessageBody body = (LocationMessageBody) source.getBody();
			message.addBody(new LocationMessageBody(body.getAddress(), body.getLatitude(), body.getLongitude()));
		} else if (source.getType() == EMMessage.Type.IMAGE) {
			ImageMessageBody body = (ImageMessageBody) source.getBody();
			// Sent images use their local file; received ones use the path
			// DownloadImageTask.getImagePath derives from the remote URL. If no file exists there,
			// the forward stops with a toast.
			String path = source.direct == EMMessage.Direct.SEND ? body.getLocalUrl()
					: DownloadImageTask.getImagePath(body.getRemoteUrl());
			if (path == null || !new File(path).exists()) {
				showBaseToast(R.string.cannot_find_pic);
				return;
			}
			message.addBody(new ImageMessageBody(new File(path)));
		} else {
			// Other types, such as voice, are not forwarded.
			return;
		}
		message.setTo(to);
		sendMessage(message);
	}

	/** 名片：TXT消息，usercard属性为联系人的JSON（mobile必有） */
	private void sendCard(String username) {
		if (TextUtils.isEmpty(username)) {
			return;
		}
		EMUser user = EMUserManager.getInstance().getUserByName(username);
		JSONObject card = new JSONObject();
		try {
			// Falls back to the username when the contact is unknown or has no mobile number.
			card.put("mobile", user == null || TextUtils.isEmpty(user.getMobile()) ? username : user.getMobile());
			if (user != null) {
				// putOpt skips null values, so an absent nick, picture or signature leaves no key
				// in the card.
				card.putOpt("nick", user.getNick()).putOpt("picture", user.getAvatorUrl()).putOpt("signature", user.getSignature());
			}
		} catch (Exception e) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// The visible text is the card label plus the nick, or plus the username when the card has
		// no nick.
		message.addBody(new TextMessageBody(getString(R.string.name_card) + card.optString("nick", username)));
		message.setAttribute("usercard", card.toString());
		message.setTo(toChatUsername);
		sendMessage(message);
	}

	private void sendPicture(String path) {
		if (path == null || !new File(path).exists()) {
			showBaseToast(R.string.cannot_find_pic);
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		message.addBody(new ImageMessageBody(new File(path)));
		message.setTo(toChatUsername);
		if (readedDestory) {
			message.setAttribute("isReadedDestoryMsg", true);
		}
		sendMessage(message);
	}

	/** 图库返回的图片：file地址直接用，content地址查出文件路径 */
	private String getPicturePath(Uri uri) {
		// A file Uri already holds the path; a null Uri also takes this branch and yields null.
		if (uri == null || "file".equals(uri.getScheme())) {
			return uri == null ? null : uri.getPath();
		}
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		// Only the DATA column of the first row is read. An empty cursor gives null, and
		// sendPicture then shows the cannot-find toast.
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}

	/** 按住说话：按下录音，松开发送，上滑松开取消 */
	private class PressToSpeakListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Any playing voice message is stopped first so playback and recording do not
				// overlap.
				if (VoicePlayClickListener.currentPlayListener != null && isPlaying) {
					VoicePlayClickListener.currentPlayListener.stopPlayVoice();
				}
				try {
					// The file name joins the partner's username, the current millisecond and
					// .amr.
					voiceFile = new File(UserUtil.getVoicePath(), toChatUsername + System.currentTimeMillis() + ".amr");
					voiceFile.getParentFile().mkdirs();
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(voiceFile.getAbsolutePath());
					recorder.prepare();
					recorder.start();
					recordStart = System.currentTimeMillis();
					recordingContainer.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					SMTLog.e(TAG, e.getMessage());
					// On failure recorder is set to null, so the matching up or cancel event only
					// hides the indicator and returns.
					recorder = null;
					showBaseToast(R.string.recoding_fail);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				recordingContainer.setVisibility(View.GONE);
				if (recorder == null) {
					return true;
				}
				try {
					// MediaRecorder.stop throws when no valid audio was captured, as on a very
					// short press. The error is logged and the recorder is still released.
					recorder.stop();
				} catch (Exception e) {
					SMTLog.e(TAG, e.getMessage());
				}
				recorder.release();
				recorder = null;
				// Whole seconds by truncation: a 1.9 s press gives 1 and is sent, while 0.8 s
				// gives 0 and is discarded as too short.
				int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
				// A negative y means the finger was released above the button, which discards the
				// recording. A system cancel does the same.
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getY() < 0) {
					voiceFile.delete();
				} else if (seconds < 1 || !voiceFile.exists()) {
					voiceFile.delete();
					showBaseToast(R.string.talk_time_to_short);
				} else {
					EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
					message.addBody(new VoiceMessageBody(voiceFile, seconds));
					message.setTo(toChatUsername);
					if (readedDestory) {
						message.setAttribute("isReadedDestoryMsg", true);
					}
					sendMessage(message);
				}
				return true;
			}
			return false;
		}
	}

	private void sendMessage(EMMessage message) {
		// Both outcomes redraw through runOnUiThread so the row reflects the final send state;
		// progress is ignored.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				refreshOnUiThread();
			}

			@Override
			public void onError(int code, String error) {
				refreshOnUiThread();
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// The immediate refresh and scroll show the new message before the SDK answers.
		refresh();
		listView.setSelection(listView.getCount() - 1);
	}

	private void refreshOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
	}

	/** 标题：备注，其次昵称，再次号码；意见反馈固定标题 */
	private void setTitleName(EMUser user) {
		String note = user.getStringProperty("CONTACT_NOTE", null);
		// The feedback extra takes priority over note and nick, and the note is read from the
		// CONTACT_NOTE property.
		if ("feedback".equals(getIntent().getStringExtra("fromfeedback"))) {
			nameView.setText(R.string.customer_feedback);
		} else if (!TextUtils.isEmpty(note)) {
			nameView.setText(note);
		} else if (!TextUtils.isEmpty(user.getNick())) {
			nameView.setText(user.getNick());
		} else {
			nameView.setText(user.getUsername());
		}
	}
}
