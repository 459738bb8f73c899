/*
 * Shows one contact's details and lets the user edit them, call the contact or chat with them. The
 * contact is loaded from the local user store by the "userId" extra, or parsed from a JSON
 * business card in the "usercard" extra. findViewById resolves the contact and the views;
 * setUpView wires the clicks and then calls setDetailData, which refreshes the contact from the
 * store and fills every row. Edits go out to other activities under request codes, and
 * onActivityResult writes the returned value into user properties, persists it with
 * updateLocalUser and notifies the contact list and recent-calls listeners. Server lookups run on
 * plain threads and report back through saveHandler or checkHandler, and those flows share the
 * single pd progress dialog.
 */
package com.easemob.businesslink.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;
import com.easemob.businesslink.fragment.ContactListFragment;
import com.easemob.businesslink.fragment.RecentCallsFragment;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserDB;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.easemob.user.utils.PinYin;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.util.ImageUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailsActivity extends BaseActivity {

	/**
	 * Log tag passed to SMTLog in this class.
	 */
	public static final String TAG = ContactDetailsActivity.class.getSimpleName();

	/**
	 * Shared by the passcode unlock screen and the swipe-card check; a RESULT_OK under this code
	 * always ends in chat().
	 */
	private static final int REQUEST_CODE_PASSCODE = 7;
	/**
	 * Result code set when the contact is deleted from the confirmation dialog, so the caller can
	 * tell a deletion apart from a plain RESULT_OK.
	 */
	protected static final int DEL_OK = 77;
	private ImageView avatar;
	private TextView messageTitle;
	// 昵称
	private TextView nameText;
	// 手机号
	private TextView tvTelPhone;
	private TextView tipTelphone;

	private ImageView swithOnImgview;
	private ImageView swithOffImgView;

	private Button leftButton;
	private Button rightButton;

	/**
	 * The contact being shown. setDetailData replaces it with the store's copy whenever one
	 * exists, so values written to the store elsewhere reach this field only after that re-read.
	 */
	private EMUser user;
	/**
	 * Read only when userFromCard is true; it decides whether the Save button appears.
	 */
	private boolean receive = false;
	/**
	 * True only when no "userId" extra was given and the card JSON parsed into a user.
	 */
	private boolean userFromCard = false;

	private RelativeLayout phoneLayout;
	private RelativeLayout birthdayLayout;
	private RelativeLayout ringtoneLayout;
	private RelativeLayout privateContactLayout;
	private RelativeLayout deleteContactLayout;
	private RelativeLayout forwardContactLayout;

	private RelativeLayout companyContactLayout;
	private RelativeLayout addressContactLayout;
	private RelativeLayout emailContactLayout;
	private RelativeLayout noteContactLayout;

	private TextView tvBirthday;
	private TextView tvRingtone;

	/**
	 * Taken from the "delete" extra, which defaults to true; false hides the delete row.
	 */
	private boolean deleteContact = true;

	// 个性签名
	private TextView leftSignature;
	private TextView tvSignature;

	private TextView tvEmail;
	private TextView tvAddress;
	private TextView tvNote;
	private TextView tvCompany;

	/**
	 * Request codes handed to startActivityForResult; onActivityResult branches on them, so each
	 * must stay distinct from the others, including REQUEST_CODE_PASSCODE.
	 */
	private static final int REQUEST_CODE_PICK_RINGTONE = 0;
	private static final int REQUEST_CODE_DELETE_CONTACT = 1;
	private static final int REQUEST_CODE_MODIFY_EMAIL = 2;
	private static final int REQUEST_CODE_MODIFY_COMPANY = 3;
	private static final int REQUEST_CODE_MODIFY_ADDRESS = 4;
	private static final int REQUEST_CODE_MODIFY_NOTE = 5;
	private static final int REQUEST_CODE_SELECT_USER_CARD = 6;
	private static final int REQUEST_CODE_SEND_USER_CARD = 8;
	public static final int REQUEST_CODE_SHOW_BIG_IAMGE = 10;
	public static final int REQUEST_CONTENT_CODE1 = 9;

	/**
	 * Username of the recipient picked in the forward step; it is kept between the picker result
	 * and the confirmation result, which arrive in two separate onActivityResult calls.
	 */
	private String forward_card_id;
	/**
	 * String form of the contact's ringtone URI; it stays null until setDetailData or the picker
	 * sets it.
	 */
	private String mRingtoneUri;

	/**
	 * One progress dialog shared by the save, call-lookup and chat-lookup flows; each flow creates
	 * it lazily and reuses an existing instance.
	 */
	private ProgressDialog pd = null;

	private LinearLayout btnContainer;

	/**
	 * HTML markup rendered with Html.fromHtml into tipTelphone, only for the special account
	 * handled by initXiaoMiShuParams.
	 */
	private static String XIAOMISHU_DETAIL_TIPS = "<font color='black'>密话官方客服<br/><br/>您对密话有任何问题，可以直接拨打客服电话</font><font color='blue'> 4000000000 </font><font color='black'>进行咨询；<br/><br/>也可以点击“意见反馈”给我留言，小秘书收到后会第一时间处理您的意见。</font>";

	/**
	 * Birthday in epoch milliseconds; 0 means not set, both for display and for the date picker's
	 * starting date.
	 */
	private long longBirthday;

	/**
	 * Mirrors the CONTACT_ISPRIVATE property and is only overwritten when that property exists.
	 */
	private boolean isPrivateContact;
	// 判断是否在密召上
	private boolean isidentified;
	private LinearLayout linearLayoutCallPhone;
	private LinearLayout linearLayoutChat;

	/**
	 * Resolves the contact before any view work, because setUpView calls setDetailData, which
	 * dereferences user right away.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void findViewById() {
		String userId = getIntent().getStringExtra("userId");
		String usercard = getIntent().getStringExtra("usercard");
		// Read before the branch so it applies whether the contact came from the store or from a
		// card.
		deleteContact = getIntent().getBooleanExtra("delete", true);
		if (userId != null) {
			user = EMUserManager.getInstance().getUserByName(userId);
		} else {
			// Card path: a parse failure returns null, and then userFromCard stays false.
			user = JSONTOEMUser(usercard);
			receive = getIntent().getBooleanExtra("receive", false);
			if (user != null)
				userFromCard = true;
		}
		btnContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
		nameText = (TextView) findViewById(R.id.tv_name);
		tvTelPhone = (TextView) findViewById(R.id.tv_telphone);

		avatar = (ImageView) findViewById(R.id.avatar);
		tipTelphone = (TextView) findViewById(R.id.tip_telphone);
		swithOnImgview = (ImageView) findViewById(R.id.iv_switch_on);
		swithOffImgView = (ImageView) findViewById(R.id.iv_switch_off);

		birthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
		ringtoneLayout = (RelativeLayout) findViewById(R.id.ringtone_layout);
		privateContactLayout = (RelativeLayout) findViewById(R.id.private_contant_layout);
		deleteContactLayout = (RelativeLayout) findViewById(R.id.delete_contact_layout);
		forwardContactLayout = (RelativeLayout) findViewById(R.id.forward_contact_layout);
		noteContactLayout = (RelativeLayout) findViewById(R.id.note_contact_layout);
		emailContactLayout = (RelativeLayout) findViewById(R.id.email_contact_layout);
		companyContactLayout = (RelativeLayout) findViewById(R.id.company_contact_layout);
		addressContactLayout = (RelativeLayout) findViewById(R.id.address_contact_layout);

		linearLayoutCallPhone = (LinearLayout) findViewById(R.id.linearlayout_callphone);
		linearLayoutChat = (LinearLayout) findViewById(R.id.linearlayout_chat);

		phoneLayout = (RelativeLayout) findViewById(R.id.phone_layout);
		tvEmail = (TextView) findViewById(R.id.tv_email);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvNote = (TextView) findViewById(R.id.tv_note);
		tvBirthday = (TextView) findViewById(R.id.tv_birthday);
		leftSignature = (TextView) findViewById(R.id.left_signature);
		tvSignature = (TextView) findViewById(R.id.tv_signature);
		tvRingtone = (TextView) findViewById(R.id.tv_ringtone);
		tvCompany = (TextView) findViewById(R.id.tv_company);

		leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		messageTitle = (TextView) findViewById(R.id.message_title);

		messageTitle.setText(R.string.contact_details);
		leftButton.setText(R.string.back);
		rightButton.setVisibility(View.GONE);
		leftSignature.setText(R.string.individuality_signature);
		leftSignature.append(":");

		// Hides the call and chat buttons when the shown contact is the logged-in account. When
		// the screen is opened from a card, userId is null, equals returns false and the buttons
		// stay visible.
		if (EMUserManager.getInstance().getCurrentUserName().equals(userId)) {
			btnContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * The activity itself is the click listener for every row, so all taps end up in onClickEvent.
	 * The listeners are set before setDetailData, which may then disable or hide some rows.
	 */
	@Override
	protected void setUpView() {
		birthdayLayout.setOnClickListener(this);
		ringtoneLayout.setOnClickListener(this);
		privateContactLayout.setOnClickListener(this);
		deleteContactLayout.setOnClickListener(this);
		noteContactLayout.setOnClickListener(this);
		forwardContactLayout.setOnClickListener(this);
		companyContactLayout.setOnClickListener(this);
		addressContactLayout.setOnClickListener(this);
		emailContactLayout.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		avatar.setOnClickListener(this);
		linearLayoutCallPhone.setOnClickListener(this);
		linearLayoutChat.setOnClickListener(this);

		setDetailData();

	}

	/**
	 * Builds a transient user from a card's JSON text. "mobile" is required: getString throws when
	 * it is absent, the catch turns that into a null return, and any other exception does the
	 * same. All other keys are optional. For example {"mobile":"123","nick":"A"} yields a user
	 * named 123 with mobile 123, nick A and no extra properties.
	 */
	private EMUser JSONTOEMUser(String content) {
		EMUser user = null;
		try {
			JSONObject jsonObj = new JSONObject(content);
			String mobile = jsonObj.getString("mobile");
			user = new EMUser(mobile);
			user.setMobile(mobile);
			if (jsonObj.has("nick"))
				user.setNick(jsonObj.getString("nick"));
			if (jsonObj.has("picture"))
				user.setAvatorUrl(jsonObj.getString("picture"));
			if (jsonObj.has("birthday"))
				user.setProperty("CONTACT_BIRTHDAY", jsonObj.getLong("birthday"));
			if (jsonObj.has("company"))
				user.setProperty("CONTACT_COMPANY_NAME", jsonObj.getString("company"));
			if (jsonObj.has("note"))
				user.setProperty("CONTACT_NOTE", jsonObj.getString("note"));
			// get rather than getString, so the address keeps whatever JSON type the card carried.
			if (jsonObj.has("address"))
				user.setProperty("CONTACT_ADDRESS", jsonObj.get("address"));
			if (jsonObj.has("email"))
				user.setEmail(jsonObj.getString("email"));
			if (jsonObj.has("signature"))
				user.setSignature(jsonObj.getString("signature"));

			if (jsonObj.has("pinCode"))
				user.setProperty("pinCode", jsonObj.getString("pinCode"));

		} catch (Exception e) {
			user = null;
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Fills every row from the contact. It runs at startup and again from checkHandler after a
	 * server lookup, so it must tolerate being called more than once.
	 */
	@SuppressLint("NewApi")
	private void setDetailData() {

		// A stored copy wins over the card or current copy, so a card for an existing contact
		// shows the local data.
		EMUser user_t = EMUserManager.getInstance().getUserByName(user.getUsername());
		if (user_t != null) {
			user = user_t;
		}
		try {
			// A missing property throws and leaves isidentified at its previous value: false at
			// startup, or whatever an earlier call or initXiaoMiShuParams set.
			isidentified = user.getBoolProperty("CONTACT_ISIDENTIFIED");
		} catch (Exception e) {
			SMTLog.d(TAG, e.getMessage());
		}

		// A card whose contact is not in the store is read-only: the edit and forward rows are
		// hidden, the info rows are disabled, and the call and chat buttons become invisible.
		if (userFromCard) {
			SMTLog.d(TAG, "userFromCard");
			boolean isHas = false;
			if (user != null) {
				isHas = EMUserManager.getInstance().hasUser(user.getUsername());
			}
			if (!isHas) {
				deleteContactLayout.setVisibility(View.GONE);
				privateContactLayout.setVisibility(View.GONE);
				ringtoneLayout.setVisibility(View.GONE);
				forwardContactLayout.setVisibility(View.GONE);
				birthdayLayout.setEnabled(false);
				noteContactLayout.setEnabled(false);
				emailContactLayout.setEnabled(false);
				companyContactLayout.setEnabled(false);
				addressContactLayout.setEnabled(false);
				btnContainer.setVisibility(View.INVISIBLE);
			}
			// Save is offered only for a received card whose contact is not stored yet; clicking
			// it runs the right_button branch of onClickEvent.
			if (receive) {
				if (isHas) {
					rightButton.setVisibility(Button.INVISIBLE);
				} else {
					rightButton.setVisibility(Button.VISIBLE);
					rightButton.setText(R.string.save);
				}
			}
		}
		if (!deleteContact)
			deleteContactLayout.setVisibility(View.GONE);

		// 判断是否在密召上，不在，转发部分隐藏
		if (!isidentified) {
			// Forwarding needs the contact to be identified on the service; unidentified contacts
			// lose the row.
			forwardContactLayout.setVisibility(View.GONE);
		}

		// 设置小秘书头像
		if (user.getUsername().equals("13000000000")) {
			// The special account always shows the launcher icon and never loads a remote avatar.
			avatar.setImageResource(R.drawable.ic_launcher);
		} else {
			setAvatarImage();
		}

		// With no nick, the mobile number is used as the display name.
		if (TextUtils.isEmpty(user.getNick()))
			nameText.setText(user.getMobile());
		else
			nameText.setText(user.getNick());
		if (!TextUtils.isEmpty(user.getMobile())) {
			tvTelPhone.setText(user.getMobile());
		}

		if (user.getUsername().equals("13000000000")) {
			// Runs after the generic fields are filled; it hides most rows and forces isidentified
			// to true, so call and chat go straight through without a server lookup.
			initXiaoMiShuParams();
		}

		// 设置个人签名
		if (!TextUtils.isEmpty(user.getSignature())) {
			tvSignature.setText(user.getSignature());
		} else {
			tvSignature.setText(R.string.no_set);
		}
		// 地址
		String strAddress = "";
		// A missing property leaves the string empty, and the view keeps whatever text the layout
		// gave it.
		try {
			strAddress = user.getStringProperty("CONTACT_ADDRESS");
		} catch (EMResourceNotExistException e) {
		}
		if (!TextUtils.isEmpty(strAddress)) {
			tvAddress.setText(strAddress);
		}
		// 邮箱
		if (!TextUtils.isEmpty(user.getEmail())) {
			tvEmail.setText(user.getEmail());
		}
		// 单位
		String strCompany = "";
		try {
			strCompany = user.getStringProperty("CONTACT_COMPANY_NAME");
		} catch (EMResourceNotExistException e) {
		}
		if (!TextUtils.isEmpty(strCompany)) {
			tvCompany.setText(strCompany);
		}
		// 生日
		longBirthday = 0;
		try {
			longBirthday = user.getLongProperty("CONTACT_BIRTHDAY");
		} catch (Exception e) {
		}
		if (longBirthday != 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(longBirthday);
			long year = calendar.get(Calendar.YEAR);
			long mouthOfYear = calendar.get(Calendar.MONTH);
			long dayOfMouth = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based, hence the +1; a stored date of 5 March 2000 gives
			// MONTH 2 and displays 2000, 3, 5 with the localized year, month and day suffixes.
			tvBirthday.setText(year + getString(R.string.year) + (1 + mouthOfYear) + getString(R.string.month) + dayOfMouth
					+ getString(R.string.day));
		}
		// 铃声
		try {
			mRingtoneUri = user.getStringProperty("CONTACT_RINGTONE");
		} catch (EMResourceNotExistException e) {
		}
		if (TextUtils.isEmpty(mRingtoneUri) || mRingtoneUri.equals("content://settings/system/ringtone")) {
			if (!TextUtils.isEmpty(PreferenceUtils.getInstance(CTX).getAllRingUri())) {
				mRingtoneUri = PreferenceUtils.getInstance(CTX).getAllRingUri();
				try {
					tvRingtone.setText(new File(CommonUtils.getPathByUri(CTX, mRingtoneUri)).getName());
				} catch (Exception e) {
					tvRingtone.setText(R.string.default_string);
				}
			} else {
				tvRingtone.setText(R.string.default_string);
			}
		} else {
			try {
				tvRingtone.setText(new File(CommonUtils.getPathByUri(CTX, mRingtoneUri)).getName());
			} catch (Exception e) {
				tvRingtone.setText(R.string.default_string);
			}
		}

		try {
			isPrivateContact = user.getBoolProperty("CONTACT_ISPRIVATE");
		} catch (EMResourceNotExistException e) {
		}
		// The two image views act as one switch, with exactly one visible at a time;
		// setPrivateContact reads which one is visible as the current state.
		if (isPrivateContact) {
			swithOnImgview.setVisibility(View.VISIBLE);
			swithOffImgView.setVisibility(View.INVISIBLE);
		} else {
			swithOnImgview.setVisibility(View.INVISIBLE);
			swithOffImgView.setVisibility(View.VISIBLE);
		}
		// 备注
		String strNote = "";
		try {
			strNote = user.getStringProperty("CONTACT_NOTE");
		} catch (EMResourceNotExistException e) {
		}
		if (!TextUtils.isEmpty(strNote))
			tvNote.setText(strNote);

	}

	/**
	 * Gates chat behind a device check. Device types 1 and 5 use the passcode lock and type 2 uses
	 * a swipe-card check; any other type does nothing. Both checks return through
	 * REQUEST_CODE_PASSCODE, and a RESULT_OK there opens the chat.
	 */
	private void toChatUI() {

		if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("1") || PreferenceUtils.getInstance(CTX).getDeviceType() == 5) {
			if (!DefaultAppLock.getInstance(mApplication).isPasswordLocked())
				chat();
			else {
				// The special account skips the passcode screen.
				if (!user.getUsername().equals("13000000000")) {
					// While BusinesslinkApplication.IS_SHOW is true, no unlock screen is started,
					// so this tap opens nothing.
					if (!BusinesslinkApplication.IS_SHOW) {
						Intent i = new Intent(CTX, PasscodeUnlockActivity.class);
						i.putExtra(PasscodeUnlockActivity.INTENT_MODE, PasscodeUnlockActivity.GESTURE_MODE_VERIFY);
						startActivityForResult(i, REQUEST_CODE_PASSCODE);
					}

				} else {
					chat();
				}
			}

		} else if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("2")) {
			Intent nfcIntent = new Intent(CTX, SwipeCardCheckActivity.class);
			nfcIntent.putExtra("check", 0);
			startActivityForResult(nfcIntent, REQUEST_CODE_PASSCODE);

		}

	}

	/**
	 * Opens the chat with this contact, flagged as started from the contacts screen.
	 */
	public void chat() {
		startActivity(new Intent(this, ChatActivity.class).putExtra("userId", user.getUsername()).putExtra("isFromContacts", true));

	}

	/**
	 * Calls the contact, preferring the voipAccount property over the mobile number. Device types
	 * 1 and 5 go through call(); type 2 hands the number to SwipeCardCheckActivity as "callout".
	 * When both the account and the mobile are empty, nothing happens.
	 */
	public void callPhone() {

		String strMobile = user.getMobile();
		String currentMobile = EMUserManager.getInstance().getCurrentUserName();// 当前登录用户手机号
		String strVoipAccount = null;
		try {
			strVoipAccount = user.getStringProperty("voipAccount");
		} catch (EMResourceNotExistException e) {
		}

		if (!TextUtils.isEmpty(strVoipAccount)) {
			if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("1") || PreferenceUtils.getInstance(CTX).getDeviceType() == 5) {
				try {
					// Exceptions from the call are only logged, so a failed call gives the user no
					// feedback.
					call(this,currentMobile, strVoipAccount);
				} catch (Exception e) {
					SMTLog.e("callPhone", "CCPHelper.getInstance().calle:" + e.getMessage());
				}
			} else if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("2")) {

				Intent intent = new Intent(CTX, SwipeCardCheckActivity.class);
				intent.putExtra("callout", strVoipAccount);
				startActivity(intent);
			}

		} else if (!TextUtils.isEmpty(strMobile)) {
			if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("1") || PreferenceUtils.getInstance(CTX).getDeviceType() == 5) {
				try {
					call(this, currentMobile, strMobile);
				} catch (Exception e) {
					SMTLog.e("callPhone", "CCPHelper.getInstance().calle:" + e.getMessage());
				}
			} else if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("2")) {
				Intent intent = new Intent(CTX, SwipeCardCheckActivity.class);
				intent.putExtra("callout", strMobile);
				startActivity(intent);
			}
		}
	}

	/**
	 * Public entry point taking a View, which suits an onClick attribute in a layout; it delegates
	 * to doPickRingtone.
	 */
	public void selectRingSong(View view) {
		doPickRingtone();
	}

	/**
	 * Opens the system ringtone picker with the contact's current ringtone preselected, or the
	 * default ringtone when none is known. Silence is not offered. The result arrives under
	 * REQUEST_CODE_PICK_RINGTONE.
	 */
	private void doPickRingtone() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// 允许用户选择系统铃声
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		// 系统的铃声的类型
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// 不显示静音选项
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		// 用户选中的铃声
		Uri ringtoneUri = null;
		if (mRingtoneUri != null)
			ringtoneUri = Uri.parse(mRingtoneUri);
		else
			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
		startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PICK_RINGTONE) {// 系统铃声
				Uri mUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI keeps the previous mRingtoneUri, which is then saved again
				// unchanged.
				if (mUri != null)
					mRingtoneUri = mUri.toString();
				user.setProperty("CONTACT_RINGTONE", mRingtoneUri);
				EMUserManager.getInstance().updateLocalUser(user);
				if (TextUtils.isEmpty(mRingtoneUri))
					tvRingtone.setText(R.string.default_string);
				else
					try {
						tvRingtone.setText(new File(CommonUtils.getPathByUri(CTX, mRingtoneUri)).getName());
					} catch (Exception e) {
						tvRingtone.setText(R.string.default_string);
					}
				
				// The listeners are static fields of other fragments. A null or failing listener
				// throws, which is caught and logged so the saved change still stands; the same
				// pattern recurs below.
				try {
					ContactListFragment.changeListener.contactChanged();
				} catch (Exception e) {
					if (e != null && e.getMessage() != null)
						SMTLog.e("contactChanged", e.getMessage());
				}

				try {
					RecentCallsFragment.callRecordListener.callRecordChanged();
				} catch (Exception e) {
					if (e != null && e.getMessage() != null)
						SMTLog.e("RecentCallsFragmentChanged", e.getMessage());
					
				}
				
			} else if (requestCode == REQUEST_CODE_DELETE_CONTACT) {// 删除联系人
				// Removes the contact from both the database and the in-memory manager before the
				// list is notified, so the list no longer finds it.
				EMUserDB.getInstance().deleteUser(user.getUsername());

				EMUserManager.getInstance().removeUser(user.getUsername());
				try {
					ContactListFragment.changeListener.contactChanged();
				} catch (Exception e) {
					if (e != null)
						SMTLog.e("###", "ContactListFragment.contactChanged:" + e.getMessage());
				}
				
				finish();
			} else if (requestCode == REQUEST_CODE_MODIFY_NOTE) {// 修改密话名称

				String strContent = data.getStringExtra("content");
				user.setProperty("CONTACT_NOTE", strContent);
				String headerName = null;
				if (!TextUtils.isEmpty(strContent)) {
					headerName = strContent;
				} else if (!TextUtils.isEmpty(user.getNick())) {
					headerName = user.getNick();
				} else {
					headerName = user.getUsername();
				}
				// A name starting with a digit always files under "#". For example, a note "9 Lee"
				// gives header "#".
				if (Character.isDigit(headerName.charAt(0))) {
					user.setHeader("#");
				} else {
					try {
						// If the pinyin conversion throws, the header keeps its previous value,
						// and that value is then checked below.
						user.setHeader(PinYin.getPinYinFirstChar(headerName.trim()));
					} catch (BadHanyuPinyinOutputFormatCombination e) {
						e.printStackTrace();
					}
					char header = user.getHeader().toLowerCase().charAt(0);
					// Any header whose lowercased first character lies outside a to z is replaced
					// by "#", so the list only ever sees letters or "#".
					if (header < 'a' || header > 'z') {
						user.setHeader("#");
					}
				}

				EMUserManager.getInstance().updateLocalUser(user);
				tvNote.setText(strContent);
				
				try {
					ContactListFragment.changeListener.contactChanged();
				} catch (Exception e) {
					if (e != null && e.getMessage() != null)
						SMTLog.e("contactChanged", e.getMessage());
				}

				try {
					RecentCallsFragment.callRecordListener.callRecordChanged();
				} catch (Exception e) {
					if (e != null && e.getMessage() != null)
						SMTLog.e("RecentCallsFragmentChanged", e.getMessage());
				}
				
			} else if (requestCode == REQUEST_CODE_MODIFY_ADDRESS) {// 修改地址
				String strContent = data.getStringExtra("content");
				user.setProperty("CONTACT_ADDRESS", strContent);
				EMUserManager.getInstance().updateLocalUser(user);
				tvAddress.setText(strContent);
			} else if (requestCode == REQUEST_CODE_MODIFY_COMPANY) {// 修改单位
				String strContent = data.getStringExtra("content");
				user.setProperty("CONTACT_COMPANY_NAME", strContent);
				EMUserManager.getInstance().updateLocalUser(user);
				tvCompany.setText(strContent);
			} else if (requestCode == REQUEST_CODE_MODIFY_EMAIL) {// 修改邮箱
				String strContent = data.getStringExtra("content");
				user.setEmail(strContent);
				EMUserManager.getInstance().updateLocalUser(user);
				tvEmail.setText(strContent);
			} else if (requestCode == REQUEST_CODE_PASSCODE) {
				// The passcode or swipe-card check succeeded.
				chat();
			} else if (requestCode == REQUEST_CODE_SELECT_USER_CARD) {// 选中转发人
				// First forward step: remember the chosen recipient, then ask for confirmation
				// using this contact's display name (note, then nick, then username).
				forward_card_id = data.getStringExtra("username");
				String strUserNote = null;
				try {
					strUserNote = user.getStringProperty("CONTACT_NOTE");
				} catch (Exception e) {
				}
				String headerName = null;
				if (!TextUtils.isEmpty(strUserNote)) {
					headerName = strUserNote;
				} else if (!TextUtils.isEmpty(user.getNick())) {
					headerName = user.getNick();
				} else {
					headerName = user.getUsername();
				}
				// The app's own AlertDialog activity, not android.app.AlertDialog; its OK comes
				// back as REQUEST_CODE_SEND_USER_CARD.
				Intent intent = new Intent(this, AlertDialog.class);
				startActivityForResult(intent.putExtra("msg", String.format(getString(R.string.confirm_send_to), headerName)).putExtra("cancel", true),
						REQUEST_CODE_SEND_USER_CARD);

			} else if (requestCode == REQUEST_CODE_SEND_USER_CARD) {
				// Second forward step: opens the chat with the chosen recipient and passes this
				// contact's username as forward_card_id, then closes this screen.
				startActivity(new Intent(this, ChatActivity.class).putExtra("userId", forward_card_id).putExtra("isFromContacts", true)
						.putExtra("forward_card_id", user.getUsername()));
				finish();
			} else if (requestCode == REQUEST_CODE_SHOW_BIG_IAMGE) {
				// The big-image screen may have changed the avatar, so it is reloaded.
				setAvatarImage();
			}
		}
	}

	/**
	 * 隐藏电话号码
	 * 
	 * @param view
	 */
	public void setPrivateContact(View view) {
		// Turning privacy on needs the dialog's OK, while turning it off happens at once. The
		// updateLocalUser at the end runs immediately in both branches, so in the "on" branch it
		// saves the unchanged state, and the flip is saved again inside the OK handler.
		if (swithOffImgView.getVisibility() == View.VISIBLE) {
			View dialogView = LayoutInflater.from(this).inflate(R.layout.private_dialog, null);
			android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(CTX);
			dialog.setCancelable(true);
			dialog.setView(dialogView);
			Button button = (Button) dialogView.findViewById(R.id.btn_ok);
			final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
			checkBox.setText(R.string.remove_the_contact_mobile_information);
			final Dialog alertDialog = dialog.create();
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					boolean isChecked = checkBox.isChecked();
					// Only when the box is checked is the contact's mobile removed from the
					// phone's address book; this happens on the UI thread and failures are only
					// logged.
					if (isChecked) {// 删除手机联系人
						try {
							CommonUtils.delContact(CTX, user.getMobile());
						} catch (Exception e) {
							if(e!=null)
								SMTLog.d("###", e.getMessage());
						}

					}

					swithOffImgView.setVisibility(View.INVISIBLE);
					swithOnImgview.setVisibility(View.VISIBLE);
					user.setProperty("CONTACT_ISPRIVATE", true);
					EMUserManager.getInstance().updateLocalUser(user);

				}
			});
			alertDialog.show();

		} else {
			swithOffImgView.setVisibility(View.VISIBLE);
			swithOnImgview.setVisibility(View.INVISIBLE);
			user.setProperty("CONTACT_ISPRIVATE", false);

		}
		EMUserManager.getInstance().updateLocalUser(user);
	}

	// 时间选择器
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (!isDateAfter(view)) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				longBirthday = cal.getTimeInMillis(); // 生日
				tvBirthday.setText(year + getString(R.string.year) + (monthOfYear + 1) + getString(R.string.month) + dayOfMonth + getString(R.string.day));
				user.setProperty("CONTACT_BIRTHDAY", longBirthday);
				EMUserManager.getInstance().updateLocalUser(user);
			} else {
				ToastUtil.showShort(CTX, R.string.birthday_cannot_choose);
			}
		}
	};

	/**
	 * Compares the picked date at 00:00:00 with now. Today therefore counts as not after and is
	 * accepted, while tomorrow is rejected.
	 */
	private boolean isDateAfter(DatePicker tempView) {
		Calendar mCalendar = Calendar.getInstance();
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.set(tempView.getYear(), tempView.getMonth(), tempView.getDayOfMonth(), 0, 0, 0);
		return tempCalendar.after(mCalendar);
	}

	// 添加用户成功的提示
	Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (isFinishing())
				return;
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;

			}
			switch (msg.what) {
			case 0:
				try {
					ContactListFragment.changeListener.contactChanged();
				} catch (Exception e) {
					if (e != null && e.getMessage() != null)
						SMTLog.e("contactChanged", e.getMessage());
				}
				

				try {
					RecentCallsFragment.callRecordListener.callRecordChanged();
				} catch (Exception e) {
					if (e != null && e.getMessage() != null)
						SMTLog.e("RecentCallsFragmentChanged", e.getMessage());
				}
				finish();
				break;
			case 1:
				showBaseToast(R.string.network_is_fail);
				break;
			case 2:
				showBaseToast(R.string.failed_to_add_users);
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		setResult(RESULT_OK);
	}

	/**
	 * Runs on the Save thread with the queryUsers response. An empty array marks the contact as
	 * not identified and still counts as success. Otherwise each record is merged through
	 * parseUserContent and a success message is sent per record. A JSONException is only logged,
	 * and no message is sent.
	 */
	public void parseJsonMethod(String content) {
		try {
			JSONArray jsonArr = new JSONArray(content);
			if (jsonArr.length() == 0) {
				user.setProperty("CONTACT_ISIDENTIFIED", false);
				EMUserManager.getInstance().updateLocalUser(user);
				saveHandler.sendEmptyMessage(0);

			} else {
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonobj = jsonArr.getJSONObject(i);
					parseUserContent(jsonobj);
					saveHandler.sendEmptyMessage(0);
				}
			}
		} catch (JSONException e) {
			SMTLog.e("PickContactFromPhone", e.getMessage());
		}
	}

	/**
	 * Dispatches every wired click by view id.
	 */
	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {

		case R.id.avatar:
			// The special account's avatar is not clickable; for others, the big-image screen gets
			// both the remote URL and the local path, and returns under
			// REQUEST_CODE_SHOW_BIG_IAMGE.
			if (!user.getUsername().equals("13000000000")) {
				Intent sIntent = new Intent(this, ShowBigImage.class);
				sIntent.putExtra("username", user.getUsername());
				sIntent.putExtra("default_image", R.drawable.default_avatar);
				sIntent.putExtra("remotepath", user.getAvatorUrl());
				sIntent.putExtra("uri", user.getAvatorPath());
				sIntent.putExtra("showAvator", true);
				startActivityForResult(sIntent, REQUEST_CODE_SHOW_BIG_IAMGE);
			}
			break;
		case R.id.note_contact_layout:
			Intent noteIntent = new Intent();
			noteIntent.setClass(this, ModifyContactItemActivity.class);
			String contentNote = "";
			try {
				contentNote = user.getStringProperty("CONTACT_NOTE");
			} catch (EMResourceNotExistException e) {
			}
			// Each edit row opens ModifyContactItemActivity with a title and the current value;
			// its "content" result is handled by the matching request code in onActivityResult.
			noteIntent.putExtra("title", getString(R.string.note_name)).putExtra("content", contentNote).putExtra("requesttype", ModifyContactItemActivity.REQUEST_TYPE_NOTE_NAME);
			startActivityForResult(noteIntent, REQUEST_CODE_MODIFY_NOTE);
			break;
		case R.id.email_contact_layout:
			Intent emailIntent = new Intent();
			emailIntent.setClass(this, ModifyContactItemActivity.class);
			String strEMail = user.getEmail();
			emailIntent.putExtra("title", getString(R.string.email)).putExtra("content", strEMail);
			// The type and input-type extras are read by the editor screen; the input type asks
			// for an email keyboard.
			emailIntent.putExtra("type", 9);
			emailIntent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			startActivityForResult(emailIntent, REQUEST_CODE_MODIFY_EMAIL);
			break;
		case R.id.company_contact_layout:
			Intent companyIntent = new Intent();
			companyIntent.setClass(this, ModifyContactItemActivity.class);
			String conentCompany = "";
			try {
				conentCompany = user.getStringProperty("CONTACT_COMPANY_NAME");
			} catch (EMResourceNotExistException e) {
			}
			companyIntent.putExtra("title", getString(R.string.company)).putExtra("content", conentCompany);
			startActivityForResult(companyIntent, REQUEST_CODE_MODIFY_COMPANY);
			break;
		case R.id.address_contact_layout:
			Intent addressIntent = new Intent();
			addressIntent.setClass(this, ModifyContactItemActivity.class);
			String conentAddress = "";
			try {
				conentAddress = user.getStringProperty("CONTACT_ADDRESS");
			} catch (EMResourceNotExistException e) {
			}
			addressIntent.putExtra("title", getString(R.string.address)).putExtra("content", conentAddress);
			startActivityForResult(addressIntent, REQUEST_CODE_MODIFY_ADDRESS);
			break;
		case R.id.birthday_layout:
			Calendar calendar = Calendar.getInstance();
			// The picker opens on the stored birthday, or on today when none is set.
			if (longBirthday != 0)
				calendar.setTimeInMillis(longBirthday);
			else
				calendar.setTimeInMillis(new Date().getTime());
			DatePickerDialog dialog = new DatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)) {
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {
					super.onDateChanged(view, year, month, day);
					// Keeps the dialog title in step with the wheels, using the same
					// year-month-day format as the birthday row.
					setTitle(year + getString(R.string.year) + (month + 1) + getString(R.string.month) + day + getString(R.string.day));
				}

			};
			dialog.show();
			break;
		case R.id.ringtone_layout:
			doPickRingtone();
			break;
		case R.id.private_contant_layout:
			setPrivateContact(null);
			break;
		case R.id.forward_contact_layout:
			// Forwarding starts with a contact picker whose result arrives as
			// REQUEST_CODE_SELECT_USER_CARD.
			startActivityForResult(new Intent(this, PickContactNoCheckboxActivity.class).putExtra("auth", true), REQUEST_CODE_SELECT_USER_CARD);
			break;
		case R.id.delete_contact_layout:

			// Same dialog layout as the privacy switch. The address-book removal runs on its own
			// thread only when the box is checked, while the local deletion and listener
			// notification always run on the UI thread.
			View delDialogView = LayoutInflater.from(this).inflate(R.layout.private_dialog, null);
			android.app.AlertDialog.Builder delDialog = new android.app.AlertDialog.Builder(CTX);
			delDialog.setCancelable(true);
			delDialog.setView(delDialogView);
			Button button = (Button) delDialogView.findViewById(R.id.btn_ok);
			final CheckBox checkBox = (CheckBox) delDialogView.findViewById(R.id.checkbox);
			checkBox.setText(R.string.remove_the_contact_mobile_information);
			final Dialog alertDialog = delDialog.create();
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
					boolean isChecked = checkBox.isChecked();
					if (isChecked) {// 删除手机联系人
						new Thread() {
							@Override
							public void run() {
								super.run();
								try {
									CommonUtils.delSysContactByPhoneNumber(CTX, user.getMobile());
								} catch (Exception e) {
									if(e!=null)
										SMTLog.d("###", e.getMessage());
								}

							}
						}.start();
				
					}
					
					EMUserDB.getInstance().deleteUser(user.getUsername());

					EMUserManager.getInstance().removeUser(user.getUsername());
					try {
						ContactListFragment.changeListener.contactChanged();
					} catch (Exception e) {
						if(e!=null && e.getMessage()!=null)
							SMTLog.e("###", "ContactListFragment.contactChanged:" + e.getMessage());
					}
					try {
						RecentCallsFragment.callRecordListener.callRecordChanged();
					} catch (Exception e) {
						if (e != null && e.getMessage() != null)
							SMTLog.e("RecentCallsFragmentChanged", e.getMessage());
					}
					// DEL_OK tells the caller the contact is gone before the screen closes.
					setResult(DEL_OK);
					finish();

				}
			});
			alertDialog.show();
			break;
		case R.id.linearlayout_callphone:
			encryptionTelephoneCall();

			break;
		case R.id.linearlayout_chat:
			charWihtEncryptMsg();
			break;
		case R.id.left_button:
			try {
				setResult(RESULT_OK);
			} catch (Exception e) {
				
			}
			finish();
			break;
		// Only a card contact can be saved. It is first stored locally, then the server is queried
		// by mobile so the stored record gains account details; progress and outcome go through pd
		// and saveHandler. Cancelling the dialog closes the screen.
		case R.id.right_button:
			if (userFromCard) {
				if (pd == null)
					pd = new ProgressDialog(CTX);
				pd.setMessage(getString(R.string.contact_content_server_compare));
				pd.setCanceledOnTouchOutside(false);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
					}
				});
				pd.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						EMUserManager.getInstance().updateLocalUser(user);
						try {
							String addUrl = new StringBuilder().append(CommonUtils.getRestBaseUrl(CTX)).append("queryUsers").toString();
							// Request body is a one-field JSON object, for example mobile 123
							// gives {"smtUsers":"123"}.
							String params = "{\"smtUsers\":\"" + user.getMobile() + "\"}";
							parseJsonMethod(ApacheHttpClient.httpPost(addUrl, params, null));
						} catch (EMNetworkUnconnectedException e) {
							// Unreachable network maps to message 1, and any other failure to
							// message 2; saveHandler shows a fixed toast for 2, not the exception
							// text placed in obj.
							saveHandler.sendEmptyMessage(1);
						} catch (Exception e) {
							android.os.Message msg = android.os.Message.obtain();
							msg.what = 2;
							msg.obj = e.getMessage();
							saveHandler.sendMessage(msg);
						}
					}
				}).start();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Merges one queryUsers record into the stored user with that username, or into a new one. The
	 * local variable shadows the field, so the shown contact changes only when setDetailData
	 * re-reads the store. It must run after a successful HTTP call and may throw JSONException to
	 * its caller.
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
		if (user == null)
			user = new EMUser();
		user.setUserName(username);
		user.setMobile(mobile);
		user.setSignature(signature);
		// An empty nick falls back to the username, so the display name is never empty when the
		// username is not.
		if (TextUtils.isEmpty(nick))
			user.setNick(username);
		else
			user.setNick(nick);
		user.setEid(CommonUtils.getJID(username));
		user.setAvatorUrl(picture);

		user.setProperty("pinCode", pinCode);
		user.setProperty("voipAccount", voipAccount);
		user.setProperty("sex", sex);

		// 是否在密召上
		if (!TextUtils.isEmpty(voipAccount)) {

			user.setProperty("CONTACT_ISIDENTIFIED", true);
		}

		String strUserNote = null;
		try {
			strUserNote = user.getStringProperty("CONTACT_NOTE");
		} catch (Exception e) {
		}
		// Same header rule as the note edit: note, then nick, then username, with "#" for a
		// leading digit or a non-letter result.
		String headerName = null;
		if (!TextUtils.isEmpty(strUserNote)) {
			headerName = strUserNote;
		} else if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}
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

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_contact_details;
	}

	/**
	 * Entry for the call button. The special account dials the fixed service number directly.
	 * Otherwise it needs a network connection and a contact other than oneself. An unidentified
	 * contact is first looked up on the server off the UI thread, and checkHandler gets 3 for no
	 * record, 4 for a merged record and 2 for any failure. An identified contact is called at
	 * once.
	 */
	public void encryptionTelephoneCall() {
		if (user.getUsername().equals("13000000000")) {
			CommonUtils.AutoCallPhone(CTX, "4000000000");
		} else {
			if (!CommonUtils.isNetWorkConnected(CTX)) {
				ToastUtil.showShort(CTX, R.string.network_not_connection);

			} else if (EMUserManager.getInstance().getCurrentUserName().equalsIgnoreCase(user.getUsername())) {
				ToastUtil.showShort(CTX, R.string.send_hint_call);

			} else if (!isidentified) {

				if (pd == null) {
					pd = new ProgressDialog(CTX);
				}
				pd.setMessage(getString(R.string.seraching));
				pd.show();
				new Thread() {
					@Override
					public void run() {
						String addUrl = new StringBuilder().append(CommonUtils.getRestBaseUrl(CTX)).append("queryUsers").toString();
						String params = "{\"smtUsers\":\"" + user.getMobile() + "\"}";
						try {
							String content = ApacheHttpClient.httpPost(addUrl, params, null);
							JSONArray jsonArr = new JSONArray(content);
							if (jsonArr.length() == 0) {
								checkHandler.sendEmptyMessage(3);

							} else {
								// Only the first record is merged; checkHandler then re-reads the
								// store to decide whether the call can go ahead.
								parseUserContent(jsonArr.getJSONObject(0));
								checkHandler.sendEmptyMessage(4);

							}

						} catch (Exception e) {
							checkHandler.sendEmptyMessage(2);
						}
					}
				}.start();
			} else {
				callPhone();
			}
		}
	}

	/**
	 * Chat counterpart of encryptionTelephoneCall with the same checks and lookup, reporting 0 for
	 * no record, 1 for a merged record and 2 for failure; an identified contact goes straight to
	 * toChatUI.
	 */
	public void charWihtEncryptMsg() {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);

		} else if (EMUserManager.getInstance().getCurrentUserName().equalsIgnoreCase(user.getUsername())) {
			ToastUtil.showShort(CTX, R.string.send_hint);

		} else if (!isidentified) {

			if (pd == null) {
				pd = new ProgressDialog(CTX);
			}
			pd.setMessage(getString(R.string.seraching));
			pd.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					String addUrl = new StringBuilder().append(CommonUtils.getRestBaseUrl(CTX)).append("queryUsers").toString();
					String params = "{\"smtUsers\":\"" + user.getMobile() + "\"}";

					try {
						String content = ApacheHttpClient.httpPost(addUrl, params, null);
						JSONArray jsonArr = new JSONArray(content);
						if (jsonArr.length() == 0) {
							checkHandler.sendEmptyMessage(0);

						} else {
							parseUserContent(jsonArr.getJSONObject(0));
							checkHandler.sendEmptyMessage(1);

						}

					} catch (Exception e) {
						checkHandler.sendEmptyMessage(2);
					}
				}
			}).start();
		} else {
			toChatUI();
		}
	}

	/**
	 * Runs the lookup outcome on the thread that created it, so views can be touched. pd is
	 * dismissed but kept for reuse. For 1 and 4, setDetailData re-reads the store; if the merged
	 * record had no voipAccount, isidentified stays false and the "cannot chat" or "cannot call"
	 * toast is shown instead.
	 */
	Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			switch (msg.what) {

			case 0:
				Toast.makeText(CTX, R.string.notchat, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				setDetailData();
				if (isidentified) {
					toChatUI();
				} else {
					Toast.makeText(CTX, R.string.notchat, Toast.LENGTH_SHORT).show();

				}
				break;
			case 2:
				Toast.makeText(CTX, R.string.parse_error, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(CTX, R.string.notcall, Toast.LENGTH_SHORT).show();
				break;
			case 4:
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
		};

	};

	/**
	 * Turns the screen into the special account's card. It hides every editable row, the phone
	 * number and divider views 2 to 11, and shows the HTML tips. Setting isidentified to true lets
	 * call and chat skip the server lookup.
	 */
	public void initXiaoMiShuParams() {
		deleteContactLayout.setVisibility(View.GONE);
		privateContactLayout.setVisibility(View.GONE);
		forwardContactLayout.setVisibility(View.GONE);
		birthdayLayout.setVisibility(View.GONE);
		ringtoneLayout.setVisibility(View.GONE);
		noteContactLayout.setVisibility(View.GONE);
		emailContactLayout.setVisibility(View.GONE);
		companyContactLayout.setVisibility(View.GONE);
		addressContactLayout.setVisibility(View.GONE);
		tvTelPhone.setVisibility(View.GONE);
		isidentified = true;

		tipTelphone.setText(Html.fromHtml(XIAOMISHU_DETAIL_TIPS));
		((TextView) findViewById(R.id.tv_contact_details_call_tips)).setText(R.string.customer_service_number);
		((TextView) findViewById(R.id.tv_contact_details_msg_tips)).setText(R.string.customer_feedback);
		findViewById(R.id.view_vertical_devide2).setVisibility(View.GONE);
		findViewById(R.id.view_vertical_devide3).setVisibility(View.GONE);
		findViewById(R.id.view_vertical_devide4).setVisibility(View.GONE);
		findViewById(R.id.view_vertical_devide5).setVisibility(View.GONE);
		findViewById(R.id.view_vertical_devide6).setVisibility(View.GONE);
		findViewById(R.id.view_vertical_devide7).setVisibility(View.GONE);
		findViewById(R.id.view_vertical_devide8).setVisibility(View.GONE);
		findViewById(R.id.view_vertical_devide9).setVisibility(View.GONE);
		findViewById(R.id.view_vertical_devide10).setVisibility(View.GONE);
		findViewById(R.id.view_vertical_devide11).setVisibility(View.GONE);

	}

	/**
	 * Shows the contact's avatar. The cache key is "th" plus the last path segment of the URL:
	 * ".../a/b.png" gives "thb.png", and a URL without "/" uses the whole string. On a cache hit
	 * the bitmap is set at once. Otherwise the default image is shown while a background task
	 * tries the thumbnail file, then the downloaded image path, decodes it scaled for 80 by 80,
	 * rounds the corners and caches the result. When neither file exists, or decoding fails, the
	 * default image stays.
	 */
	public void setAvatarImage() {
		if (!TextUtils.isEmpty(user.getAvatorUrl())) {
			final String imagename = user.getAvatorUrl().substring(user.getAvatorUrl().lastIndexOf("/") + 1, user.getAvatorUrl().length());
			final Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
			if (bitmap == null) {
				AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						avatar.setImageResource(R.drawable.default_avatar);
					}

					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap bp = null;
						try {
							File file = UserUtil.getThumbAvatorPath(imagename);
							if (!file.exists()) {
								String localFilePath = BusinesslinkApplication.getInstance().getDownloadedImagePath(user.getUsername(),
										user.getAvatorUrl());
								file = new File(localFilePath);
								if (!file.exists())
									return null;
							}
							bp = ImageUtils.decodeScaleImage(file.getAbsolutePath(), 80, 80);
							if (bp != null) {
								Bitmap roundedBitmap = ImageUtils.getRoundedCornerBitmap(bp);
								// The decoded bitmap is recycled and replaced by the rounded one,
								// which is what gets shown and cached.
								bp.recycle();
								bp = roundedBitmap;
							}
						} catch (Exception e) {
							e.printStackTrace();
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

				// Above API 10 the task runs on the thread pool so avatar loads are not queued
				// behind other serial tasks; older versions use plain execute.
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

	}

}
