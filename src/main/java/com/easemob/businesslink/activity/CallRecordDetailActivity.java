/*
 * Shows the detail screen for one call-record partner, built from the CallRecordEntity passed in
 * the "callItem" extra. The header (name, phone, signature, avatar) comes from the locally stored
 * EMUser, and the past calls with the same phone are loaded on a worker thread and handed to
 * HistoryCallAdapter through loadHandler. The call and chat actions go ahead at once when the
 * partner is identified or has a stored stranger pin code. Otherwise a worker thread queries the
 * server's queryUsers endpoint, saves the result locally, and reports back through checkHandler,
 * which refreshes the header and then continues the action. The stored device type chooses between
 * a direct call or chat, a passcode check, or a swipe-card check, and onActivityResult resumes
 * chat or refreshes the header when those screens return.
 */
package com.easemob.businesslink.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;
import com.easemob.businesslink.db.BusinessLinkDB;
import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.PrettyDateFormat;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.easemob.user.utils.PinYin;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRecordDetailActivity extends BaseActivity {
	private EMUser otherUser;
	/**
	 * Starts as an empty list so the adapter has rows to count before loading finishes; the loader
	 * thread later replaces it with a new list instead of changing it in place.
	 */
	private List<CallRecordEntity> callList = new ArrayList<CallRecordEntity>();
	private ListView historyListView;
	private TextView tvName, tvTelphone, signature;
	private ImageView avatar, lock_icon;
	/**
	 * Set by setDetailData: true when a local EMUser exists for OTHER_USER_NAME. It chooses
	 * whether the right button opens the existing contact or creates a new one.
	 */
	private boolean isEmUser;
	/**
	 * Read from the user property CONTACT_ISIDENTIFIED; when that property is missing the
	 * exception is swallowed and the previous value stays. parseUserContent sets the property to
	 * true whenever the server returns a non-empty voipAccount.
	 */
	private boolean isidentified;
	private HistoryCallAdapter historyAdapter;
	private Button leftButton;
	private Button rightButton;
	private LinearLayout linearLayoutCallPhone, linearLayoutChat;
	private View btnContainer;
	private CallRecordEntity callEntity;
	private static final int REQUEST_CODE_PASSCODE = 1;
	private static final int REQUEST_CODE_NEW_CONTACT = 3;
	private static final int REQUEST_CODE_SWIPE_CARD = 4;
	/**
	 * Shared by both server-query branches and checkHandler. It is created lazily, reused while
	 * non-null, and set back to null after it is dismissed, so the next query builds a new one.
	 */
	private ProgressDialog pd = null;
	/**
	 * Result code from the contact screens that is handled like RESULT_OK for
	 * REQUEST_CODE_NEW_CONTACT, so the header is rebuilt.
	 */
	protected static final int DEL_OK = 77;

	@Override
	@SuppressLint("NewApi")
	protected void findViewById() {
		// Every later method reads fields of callEntity without a null check, so the launching
		// intent must carry this Serializable extra.
		callEntity = (CallRecordEntity) getIntent().getSerializableExtra("callItem");
		avatar = (ImageView) findViewById(R.id.avatar);
		lock_icon = (ImageView) findViewById(R.id.lock_icon);
		signature = (TextView) findViewById(R.id.signature);
		leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvTelphone = (TextView) findViewById(R.id.telphone);
		historyListView = (ListView) findViewById(R.id.lv_history_call);
		linearLayoutCallPhone = (LinearLayout) findViewById(R.id.linearlayout_callphone);
		linearLayoutChat = (LinearLayout) findViewById(R.id.linearlayout_chat);
		btnContainer = findViewById(R.id.ll_btn_container);
		// The adapter is bound to the initial empty list, so the history list shows zero rows
		// until the loader delivers data.
		historyAdapter = new HistoryCallAdapter(this);
		historyAdapter.refreshData(callList);
		historyListView.setAdapter(historyAdapter);
		// Filling the header here sets otherUser, isEmUser and isidentified before any click
		// handler can read them.
		setDetailData();
	}

	@Override
	protected void setUpView() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		linearLayoutCallPhone.setOnClickListener(this);
		linearLayoutChat.setOnClickListener(this);
		avatar.setOnClickListener(this);

	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so records added while another screen was open appear on
		// return. Nothing is loaded when the record has no phone.
		if (!TextUtils.isEmpty(callEntity.OTHER_PHONE)) {
			new Thread(runnable).start();
		}
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Runs off the UI thread. It assigns the field and then posts a message, so the
			// adapter itself is only touched on the main thread inside loadHandler.
			callList = BusinessLinkDB.getCallListByUserName(CallRecordDetailActivity.this, callEntity.OTHER_PHONE);
			loadHandler.sendEmptyMessage(0);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			historyAdapter.refreshData(callList);
		};

	};
	/**
	 * Receives results from the server-query threads. Codes 0 and 1 come from chat (no match /
	 * user found), 3 and 4 from call (no match / user found), and 2 from any exception in either.
	 * The progress dialog is dismissed first, whatever the code.
	 */
	Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			switch (msg.what) {
			case 0:
				Toast.makeText(CTX, R.string.notchat, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Re-reads the local user just saved from the server response, so isidentified
				// reflects the new data before deciding whether chat may proceed.
				setDetailData();
				if (isidentified) {
					toChatUI();
				} else {
					Toast.makeText(CTX, R.string.notchat, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				Toast.makeText(CTX, "解析出错！", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(CTX, R.string.notcall, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// Same refresh as case 1, but the call continues only if the refreshed user is
				// identified.
				setDetailData();
				if (isidentified) {
					callPhone();
				} else {
					Toast.makeText(CTX, R.string.notcall, Toast.LENGTH_SHORT).show();
				}

				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.avatar:
			// The full-size avatar opens only for a named user found locally; any other tap on the
			// avatar does nothing.
			if (callEntity.OTHER_USER_NAME != null) {
				EMUser mUser = EMUserManager.getInstance().getUserByName(callEntity.OTHER_USER_NAME);
				if (mUser != null) {
					Intent intent = new Intent(this, ShowBigImage.class);
					intent.putExtra("username", mUser.getUsername());
					intent.putExtra("default_image", R.drawable.default_avatar);
					intent.putExtra("remotepath", mUser.getAvatorUrl());
					intent.putExtra("uri", mUser.getAvatorPath());
					intent.putExtra("showAvator", true);
					this.startActivity(intent);
				}

			}
			break;
		case R.id.linearlayout_callphone:
			// Only the call action checks the network before starting.
			if (!CommonUtils.isNetWorkConnected(CTX)) {
				ToastUtil.showShort(CTX, R.string.network_not_connection);
				return;
			}
			if (!isidentified) {
				// An unidentified partner who already has a stored stranger pin code for this
				// phone is called directly, without asking the server.
				if (!TextUtils.isEmpty(callEntity.OTHER_PHONE)
						&& !TextUtils.isEmpty(EMUserManager.getInstance().getStrangerPinCode(this,
								callEntity.OTHER_PHONE))) {
					callPhone();
				} else {
					if (pd == null) {
						pd = new ProgressDialog(CTX);
					}
					pd.setMessage(getString(R.string.seraching));
					pd.show();
					new Thread() {
						public void run() {
							String addUrl = CommonUtils.getRestBaseUrl(CTX) + "queryUsers";
							// The request body is built by string concatenation around the
							// partner's mobile number.
							String params = "{\"smtUsers\":\"" + otherUser.getMobile() + "\"}";
							try {
								String content = ApacheHttpClient.httpPost(addUrl, params, null);
								JSONArray jsonArr = new JSONArray(content);
								// An empty JSON array means the server knows no such user, which
								// is reported as code 3.
								if (jsonArr.length() == 0) {
									checkHandler.sendEmptyMessage(3);
								} else {
									// A local user keyed by the phone is updated from the first
									// array element; otherwise the whole response goes to the
									// application's stranger parser. Either way, code 4 then
									// triggers a refresh and the call.
									EMUser emUser = EMUserManager.getInstance().getUserByName(callEntity.OTHER_PHONE);
									if (emUser != null) {
										parseUserContent(jsonArr.getJSONObject(0));
									} else {
										BusinesslinkApplication.getInstance().parseJsonMethodForStranger(CTX, content);
									}
									checkHandler.sendEmptyMessage(4);
								}
							} catch (Exception e) {
								checkHandler.sendEmptyMessage(2);
							}
						};
					}.start();
				}
			} else {
				callPhone();
			}
			break;
		case R.id.linearlayout_chat:
			if (!isidentified) {
				if (!TextUtils.isEmpty(callEntity.OTHER_PHONE)
						&& !TextUtils.isEmpty(EMUserManager.getInstance().getStrangerPinCode(this,
								callEntity.OTHER_PHONE))) {
					// With the app lock on, chat waits for a passcode screen whose RESULT_OK calls
					// chat() in onActivityResult. When IS_SHOW is already true, nothing is started
					// here.
					if (DefaultAppLock.getInstance(mApplication).isPasswordLocked()) {
						if (!BusinesslinkApplication.IS_SHOW) {
							Intent i = new Intent(CTX, PasscodeUnlockActivity.class);
							i.putExtra(PasscodeUnlockActivity.INTENT_MODE, PasscodeUnlockActivity.GESTURE_MODE_VERIFY);
							startActivityForResult(i, REQUEST_CODE_PASSCODE);
						}
					} else {
						chat();
					}
				} else {
					if (pd == null) {
						pd = new ProgressDialog(CTX);
					}
					pd.setMessage(getString(R.string.seraching));
					pd.show();
					new Thread(new Runnable() {
						public void run() {
							String addUrl = CommonUtils.getRestBaseUrl(CTX) + "queryUsers";
							String params = "{\"smtUsers\":\"" + otherUser.getMobile() + "\"}";
							try {
								String content = ApacheHttpClient.httpPost(addUrl, params, null);
								JSONArray jsonArr = new JSONArray(content);
								// Mirrors the call branch but reports codes 0 and 1, so
								// checkHandler continues with chat instead of a call.
								if (jsonArr.length() == 0) {
									checkHandler.sendEmptyMessage(0);
								} else {
									EMUser emUser = EMUserManager.getInstance().getUserByName(callEntity.OTHER_PHONE);
									if (emUser != null) {
										parseUserContent(jsonArr.getJSONObject(0));
									} else {
										BusinesslinkApplication.getInstance().parseJsonMethodForStranger(CTX, content);
									}
									checkHandler.sendEmptyMessage(1);
								}
							} catch (Exception e) {
								checkHandler.sendEmptyMessage(2);
							}
						}
					}).start();
				}
			} else {
				toChatUI();
			}
			break;
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// Both screens share REQUEST_CODE_NEW_CONTACT, so the header is rebuilt when either
			// returns RESULT_OK or DEL_OK.
			if (isEmUser) {
				startActivityForResult(new Intent(CTX, ContactDetailsActivity.class).putExtra("userId",
						callEntity.OTHER_USER_NAME), REQUEST_CODE_NEW_CONTACT);
			} else {
				startActivityForResult(new Intent(CTX, NewContactActivity.class).putExtra("telphone",
						callEntity.OTHER_PHONE), REQUEST_CODE_NEW_CONTACT);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Device types 1 and 5 go through the app lock (or chat directly when it is off). Type 2 opens
	 * the swipe-card check with REQUEST_CODE_PASSCODE, so its OK result also ends in chat(). Other
	 * device types start nothing.
	 */
	private void toChatUI() {
		if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("1")
				|| PreferenceUtils.getInstance(CTX).getDeviceType() == 5) {
			if (DefaultAppLock.getInstance(mApplication).isPasswordLocked()) {
				if (!BusinesslinkApplication.IS_SHOW) {
					Intent i = new Intent(CTX, PasscodeUnlockActivity.class);
					i.putExtra(PasscodeUnlockActivity.INTENT_MODE, PasscodeUnlockActivity.GESTURE_MODE_VERIFY);
					startActivityForResult(i, REQUEST_CODE_PASSCODE);
				}
			} else {
				chat();
			}
		} else if (PreferenceUtils.getInstance(CTX).getDeviceType() == 2) {
			Intent nfcIntent = new Intent(CTX, SwipeCardCheckActivity.class);
			nfcIntent.putExtra("check", 0);
			startActivityForResult(nfcIntent, REQUEST_CODE_PASSCODE);
		}

	}

	/**
	 * Dials the voipAccount property when it is non-empty and falls back to the mobile number
	 * otherwise. Device types 1 and 5 dial through call(), logging any exception; type 2 hands the
	 * target to the swipe-card screen as "callout". When both numbers are empty, or the device
	 * type is another value, nothing happens.
	 */
	public void callPhone() {
		String strMobile = otherUser.getMobile();
		String currentMobile = EMUserManager.getInstance().getCurrentUserName();
		String strVoipAccount = null;
		try {
			strVoipAccount = otherUser.getStringProperty("voipAccount");
		} catch (EMResourceNotExistException e) {
		}
		if (!TextUtils.isEmpty(strVoipAccount)) {
			if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("1")
					|| PreferenceUtils.getInstance(CTX).getDeviceType() == 5) {
				try {
					call(this, currentMobile, strVoipAccount);
				} catch (Exception e) {
					SMTLog.e("callPhone", "CCPHelper.getInstance().calle:" + e.getMessage());
				}
			} else if (PreferenceUtils.getInstance(CTX).getDeviceType() == 2) {
				Intent intent = new Intent(CTX, SwipeCardCheckActivity.class);
				intent.putExtra("callout", strVoipAccount);
				startActivity(intent);
			}
		} else {
			if (!TextUtils.isEmpty(strMobile)) {
				if (PreferenceUtils.getInstance(CTX).getDeviceType() == 1
						|| PreferenceUtils.getInstance(CTX).getDeviceType() == 5) {
					try {
						call(this, currentMobile, strMobile);
					} catch (Exception e) {
						SMTLog.e("callPhone", "CCPHelper.getInstance().calle:" + e.getMessage());
					}
				} else if (PreferenceUtils.getInstance(CTX).getDeviceType() == 2) {
					Intent intent = new Intent(CTX, SwipeCardCheckActivity.class);
					intent.putExtra("callout", strMobile);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Merges one server user object into the local store. It reuses the existing EMUser with that
	 * username or creates one, and throws JSONException to the caller's catch, which reports code
	 * 2.
	 */
	private void parseUserContent(JSONObject jsonobj) throws JSONException {
		String username = getJSONString(jsonobj, "username");
		String nick = getJSONString(jsonobj, "nick");
		String sex = getJSONString(jsonobj, "sex");
		String mobile = getJSONString(jsonobj, "mobile");
		String signature = getJSONString(jsonobj, "signature");
		String voipAccount = getJSONString(jsonobj, "voipAccount");
		String picture = getJSONString(jsonobj, "picture");
		String pinCode = getJSONString(jsonobj, "pinCode");
		EMUser user = EMUserManager.getInstance().getUserByName(username);
		if (user == null) {
			user = new EMUser();
		}
		user.setUserName(username);
		user.setMobile(mobile);
		user.setSignature(signature);
		// An empty nick falls back to the username, so the list always has a display name.
		if (TextUtils.isEmpty(nick)) {
			user.setNick(username);
		} else {
			user.setNick(nick);
		}
		user.setEid(CommonUtils.getJID(username));
		user.setAvatorUrl(picture);
		user.setProperty("pinCode", pinCode);
		user.setProperty("voipAccount", voipAccount);
		user.setProperty("sex", sex);
		// A non-empty voipAccount is what marks the user as identified; the flag is never cleared
		// here.
		if (!TextUtils.isEmpty(voipAccount)) {
			user.setProperty("CONTACT_ISIDENTIFIED", true);
		}
		String strUserNote = null;
		try {
			strUserNote = user.getStringProperty("CONTACT_NOTE");
		} catch (Exception e) {
		}
		// The header source is chosen in this order: the contact note, then the nick, then the
		// username.
		String headerName = "";
		if (!TextUtils.isEmpty(strUserNote)) {
			headerName = strUserNote;
		} else {
			if (!TextUtils.isEmpty(user.getNick())) {
				headerName = user.getNick();
			} else {
				headerName = user.getUsername();
			}
		}
		// A name starting with a digit, e.g. "1380…", is grouped under "#". Otherwise the first
		// pinyin character is used, and anything whose lowercase form falls outside a to z is also
		// grouped under "#".
		if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			try {
				user.setHeader(PinYin.getPinYinFirstChar(headerName.trim()));
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
		EMUserManager.getInstance().updateLocalUser(user);
	}

	@SuppressLint("NewApi")
	private void setDetailData() {
		// A user is looked up only when the record has a non-empty OTHER_USER_NAME; otherwise the
		// stranger branch below runs.
		otherUser = !TextUtils.isEmpty(callEntity.OTHER_USER_NAME) ? EMUserManager.getInstance().getUserByName(
				callEntity.OTHER_USER_NAME) : null;
		if (otherUser != null) {
			isEmUser = true;
			String userNote = null;
			try {
				userNote = otherUser.getStringProperty("CONTACT_NOTE");
			} catch (Exception e) {
			}
			if (!TextUtils.isEmpty(userNote)) {
				tvName.setText(userNote);
			} else {
				if (!TextUtils.isEmpty(otherUser.getNick())) {
					tvName.setText(otherUser.getNick());
				} else {
					tvName.setText(otherUser.getUsername());
				}
			}
			try {
				isidentified = otherUser.getBoolProperty("CONTACT_ISIDENTIFIED");
			} catch (EMResourceNotExistException e) {
			}
			if (!TextUtils.isEmpty(otherUser.getSignature())) {
				signature.setText(otherUser.getSignature());
			}
			tvTelphone.setText(formatTelPhone(callEntity.OTHER_PHONE));
			btnContainer.setVisibility(View.VISIBLE);
			lock_icon.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(otherUser.getAvatorUrl())) {
				// The cache key is "th" plus the file name after the last "/", e.g.
				// ".../img/b.png" gives the name "b.png" and the key "thb.png".
				final String imagename = otherUser.getAvatorUrl().substring(
						otherUser.getAvatorUrl().lastIndexOf("/") + 1, otherUser.getAvatorUrl().length());
				Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
				if (bitmap == null) {
					// On a cache miss the default avatar shows first. The thumbnail file is then
					// decoded in the background and rounded, the unrounded bitmap is recycled, and
					// the result is cached on success; a missing file leaves the default image.
					AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							avatar.setImageResource(R.drawable.default_avatar);
						}

						@Override
						protected Bitmap doInBackground(Void... params) {
							Bitmap bp = null;
							File file = UserUtil.getThumbAvatorPath(imagename);
							if (!file.exists()) {
								bp = null;
							} else {
								bp = BitmapFactory.decodeFile(file.getAbsolutePath());
								if (bp != null) {
									Bitmap roundedBitmap = ImageUtils.getRoundedCornerBitmap(bp);
									bp.recycle();
									bp = roundedBitmap;
								}
							}
							return bp;
						}

						@Override
						protected void onPostExecute(Bitmap result) {
							if (result != null) {
								avatar.setImageBitmap(result);
								AvatorUtils.getAvatorCache().put("th" + imagename, result);
							} else {
								avatar.setImageResource(R.drawable.default_avatar);
							}
						}
					};
					// Above SDK 10 the task runs on the thread pool so it is not queued behind
					// other AsyncTasks; older versions use plain execute().
					if (Build.VERSION.SDK_INT > 10) {
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						asyncTask.execute();
					}
				} else {
					avatar.setImageBitmap(bitmap);
				}
			} else {
				avatar.setImageResource(R.drawable.default_avatar);
			}
		} else {
			// For strangers the action buttons are hidden and the lock icon is shown. The phone
			// line is overwritten only when OTHER_USER_NAME is non-empty.
			isEmUser = false;
			tvName.setText(R.string.stranger);
			signature.setText("");
			if (!TextUtils.isEmpty(callEntity.OTHER_USER_NAME)) {
				tvTelphone.setText(callEntity.OTHER_USER_NAME);
			}
			btnContainer.setVisibility(View.GONE);
			lock_icon.setVisibility(View.VISIBLE);
			avatar.setImageResource(R.drawable.default_avatar);
		}
	}

	/**
	 * Needs OTHER_USER_NAME to address the chat; on success this screen finishes, so Back does not
	 * return here.
	 */
	public void chat() {
		if (TextUtils.isEmpty(callEntity.OTHER_USER_NAME)) {
			Toast.makeText(CallRecordDetailActivity.this, R.string.chat_fail_by_stranger, Toast.LENGTH_LONG).show();
		} else {
			startActivity(new Intent(CallRecordDetailActivity.this, ChatActivity.class)
					.putExtra("userId", callEntity.OTHER_USER_NAME).putExtra("isFromContacts", true));
			finish();
		}
	}

	/**
	 * Only length is checked: an 11-character number like "13812345678" becomes "138-1234-5678",
	 * null or empty becomes "", and any other length is returned unchanged.
	 */
	private String formatTelPhone(String phoneNum) {
		if (TextUtils.isEmpty(phoneNum)) {
			phoneNum = "";
		} else if (phoneNum.length() == 11) {
			phoneNum = phoneNum.substring(0, 3) + "-" + phoneNum.substring(3, 7) + "-" + phoneNum.substring(7, 11);
		}
		return phoneNum;
	}

	@Override
	protected int getContentViewID() {
		return R.layout.call_record_detail;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing when the activity is destroyed, since a query thread
		// may not have replied yet.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * Keeps the exact list reference handed to refreshData; each call swaps the reference and
	 * redraws.
	 */
	class HistoryCallAdapter extends BaseAdapter {
		private List<CallRecordEntity> callList;
		private LayoutInflater inflater;

		public HistoryCallAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void refreshData(List<CallRecordEntity> callList) {
			this.callList = callList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list yields zero rows instead of an exception.
			return callList == null ? 0 : callList.size();
		}

		@Override
		public CallRecordEntity getItem(int position) {
			return callList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {

			TextView leftText;
			TextView middleText;
			TextView rightText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is passed in, and the
			// ViewHolder tag saves repeated findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.history_call_item, null);
				holder.leftText = (TextView) convertView.findViewById(R.id.txt_left);
				holder.middleText = (TextView) convertView.findViewById(R.id.txt_middle);
				holder.rightText = (TextView) convertView.findViewById(R.id.txt_right);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CallRecordEntity entty = getItem(position);
			// START_TIME is parsed as epoch milliseconds and DURATION as a number for
			// formatDurTime; Long.parseLong throws on a non-numeric value.
			holder.leftText.setText(new PrettyDateFormat("# a HH:mm", "yyyy-MM-dd")
					.format(new Date(Long.parseLong(entty.START_TIME))));
			// Reset on every bind, because a recycled row may still be red from a missed call.
			holder.middleText.setTextColor(Color.BLACK);
			holder.rightText.setText(CommonUtils.formatDurTime(Long.parseLong(entty.DURATION)));
			// Canceled is the default for any CALL_TYPE other than 1 or 2. Type 1 with status 0
			// replaces the duration with "not connected". Type 2 with status 0 is a missed call
			// shown in red with zero seconds, and type 2 with any other status is an incoming
			// call.
			String strStatus = CTX.getString(R.string.status_canceled);
			switch (entty.CALL_TYPE) {
			case 1:
				strStatus = CTX.getString(R.string.status_callout);
				if (entty.CALL_STATUS == 0) {
					holder.rightText.setText(R.string.not_connected);
				}
				break;
			case 2:
				if (entty.CALL_STATUS == 0) {
					strStatus = CTX.getString(R.string.status_missed_call);
					holder.middleText.setTextColor(Color.RED);
					holder.rightText.setText(R.string.zero_second);
				} else {
					strStatus = CTX.getString(R.string.status_callin);
				}

				break;
			}
			holder.middleText.setText(strStatus);
			return convertView;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A passcode or swipe-card result of RESULT_OK continues into chat. A contact-screen
		// result of RESULT_OK or DEL_OK rebuilds the header so renames or deletions show at once.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PASSCODE) {
				chat();
			} else if (requestCode == REQUEST_CODE_NEW_CONTACT) {
				setDetailData();
			}
		}
		if (resultCode == DEL_OK) {
			if (requestCode == REQUEST_CODE_NEW_CONTACT) {
				setDetailData();
			}
		}
	}
}
