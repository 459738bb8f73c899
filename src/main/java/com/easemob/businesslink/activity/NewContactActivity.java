/*
 * Builds a new contact keyed by phone number from six fields. Each field is edited in
 * ModifyContactItemActivity and copied back into its TextView by onActivityResult according to the
 * request code. save checks the number, stores the contact locally as unidentified, then looks the
 * number up on the server in a background thread; a record that is found is merged into the same
 * local user. Whatever the lookup does, the thread then posts to saveHandler on the main thread.
 * saveHandler closes the progress dialog, notifies the contact list and call log, and finishes.
 * setHeader picks the list group letter for both the local and the merged record.
 */
package com.easemob.businesslink.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.fragment.ContactListFragment;
import com.easemob.businesslink.fragment.RecentCallsFragment;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.utils.PinYin;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新建联系人。可选的extra "telphone"预填手机号码；各项点开ModifyContactItemActivity填写。
 * 保存时以手机号码为用户名存入本地通讯录（返回RESULT_OK），再到服务器查询该号码，
 * 已开通的用户取回其资料并标为已认证。
 */
public class NewContactActivity extends BaseActivity {

	private static final String TAG = "NewContactActivity";

	/**
	 * Request codes for the edit screen; each one maps back to one field in onActivityResult.
	 */
	private static final int REQUEST_CODE_NICK = 1;
	private static final int REQUEST_CODE_MOBILE = 2;
	private static final int REQUEST_CODE_NOTE = 3;
	private static final int REQUEST_CODE_EMAIL = 4;
	private static final int REQUEST_CODE_COMPANY = 5;
	private static final int REQUEST_CODE_ADDRESS = 6;

	private TextView tvNick, tvTelphone, tvNote, tvEmail, tvCompany, tvAddress;
	private ProgressDialog pd;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_new_contact;
	}

	@Override
	protected void findViewById() {
		tvNick = (TextView) findViewById(R.id.tv_nickname);
		tvTelphone = (TextView) findViewById(R.id.tv_telphone);
		tvNote = (TextView) findViewById(R.id.tv_note);
		tvEmail = (TextView) findViewById(R.id.tv_email);
		tvCompany = (TextView) findViewById(R.id.tv_company);
		tvAddress = (TextView) findViewById(R.id.tv_address);
	}

	@Override
	protected void setUpView() {
		String telphone = getIntent().getStringExtra("telphone");
		if (!TextUtils.isEmpty(telphone)) {
			tvTelphone.setText(telphone.trim());
		}
		findViewById(R.id.rl_nick_name).setOnClickListener(this);
		findViewById(R.id.telphone_contact_layout).setOnClickListener(this);
		findViewById(R.id.note_contact_layout).setOnClickListener(this);
		findViewById(R.id.email_contact_layout).setOnClickListener(this);
		findViewById(R.id.company_contact_layout).setOnClickListener(this);
		findViewById(R.id.address_contact_layout).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
	}

	@Override
	protected void loadAndShowData() {
	}

	/**
	 * 打开编辑一项的界面，当前内容带过去
	 */
	private Intent modifyIntent(int titleId, TextView textView) {
		// Passes the field's title and current text so the edit screen starts from what is shown.
		return new Intent(this, ModifyContactItemActivity.class).putExtra("title", getString(titleId)).putExtra("content",
				textView.getText().toString());
	}

	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.rl_nick_name:
			startActivityForResult(modifyIntent(R.string.nick_name, tvNick).putExtra("requesttype",
					ModifyContactItemActivity.REQUEST_TYPE_NICK_NAME), REQUEST_CODE_NICK);
			break;
		case R.id.telphone_contact_layout:
			// type 7：只接受正确的手机号码
			startActivityForResult(modifyIntent(R.string.mobile, tvTelphone).putExtra("type", 7).putExtra("inputtype",
					InputType.TYPE_CLASS_PHONE), REQUEST_CODE_MOBILE);
			break;
		case R.id.note_contact_layout:
			startActivityForResult(modifyIntent(R.string.note_name, tvNote).putExtra("requesttype",
					ModifyContactItemActivity.REQUEST_TYPE_NOTE_NAME), REQUEST_CODE_NOTE);
			break;
		case R.id.email_contact_layout:
			startActivityForResult(modifyIntent(R.string.email, tvEmail).putExtra("type", 9)
					.putExtra("requesttype", ModifyContactItemActivity.REQUEST_TYPE_EMAIL)
					.putExtra("inputtype", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
					REQUEST_CODE_EMAIL);
			break;
		case R.id.company_contact_layout:
			startActivityForResult(modifyIntent(R.string.company, tvCompany), REQUEST_CODE_COMPANY);
			break;
		case R.id.address_contact_layout:
			startActivityForResult(modifyIntent(R.string.address, tvAddress), REQUEST_CODE_ADDRESS);
			break;
		case R.id.btn_finish:
			save();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit or missing data leaves the field unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		String content = data.getStringExtra("content");
		switch (requestCode) {
		case REQUEST_CODE_NICK:
			tvNick.setText(content);
			break;
		case REQUEST_CODE_MOBILE:
			tvTelphone.setText(content);
			break;
		case REQUEST_CODE_NOTE:
			tvNote.setText(content);
			break;
		case REQUEST_CODE_EMAIL:
			tvEmail.setText(content);
			break;
		case REQUEST_CODE_COMPANY:
			tvCompany.setText(content);
			break;
		case REQUEST_CODE_ADDRESS:
			tvAddress.setText(content);
			break;
		default:
			break;
		}
	}

	/**
	 * 存入本地通讯录后到服务器查询该号码，查询完（成功与否）刷新联系人和通话记录并关闭
	 */
	private void save() {
		// The trimmed number also becomes the new user's name, so the checks below reject empty,
		// badly formed, own and duplicate names before anything is stored.
		final String mobile = tvTelphone.getText().toString().trim();
		if (TextUtils.isEmpty(mobile)) {
			showBaseToast(R.string.telephone_number_cannot_be_empty);
			return;
		}
		if (!CommonUtils.isMobileNO(mobile)) {
			showBaseToast(R.string.tel_num_not_in_the_correct_format);
			return;
		}
		if (mobile.equals(EMUserManager.getInstance().getCurrentUserName())) {
			showBaseToast(R.string.cannot_add_themselves_as_friends);
			return;
		}
		if (EMUserManager.getInstance().hasUser(mobile)) {
			showBaseToast(R.string.user_is_exists);
			return;
		}

		EMUser user = new EMUser(mobile);
		String nick = tvNick.getText().toString().trim();
		// An empty nickname falls back to the number, so the contact always has a display name and
		// a source for its header.
		user.setNick(TextUtils.isEmpty(nick) ? mobile : nick);
		user.setMobile(mobile);
		user.setEid(CommonUtils.getJID(mobile));
		String email = tvEmail.getText().toString().trim();
		if (!TextUtils.isEmpty(email)) {
			user.setEmail(email);
		}
		setTextProperty(user, "CONTACT_NOTE", tvNote);
		setTextProperty(user, "CONTACT_COMPANY_NAME", tvCompany);
		setTextProperty(user, "CONTACT_ADDRESS", tvAddress);
		// Stored as unidentified first; only a server record with a VoIP account changes this, in
		// parseUserContent.
		user.setProperty("CONTACT_ISIDENTIFIED", false);
		setHeader(user);
		// The local save and RESULT_OK come before the lookup, so the contact stays even if the
		// network call fails.
		EMUserManager.getInstance().updateLocalUser(user);
		setResult(RESULT_OK);

		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.contact_content_server_compare));
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String url = CommonUtils.getRestBaseUrl(CTX) + "queryUsers";
					// The body is one JSON object whose smtUsers value is the number, escaped and
					// quoted by JSONObject.quote.
					String params = "{\"smtUsers\":" + JSONObject.quote(mobile) + "}";
					JSONArray jsonArr = new JSONArray(ApacheHttpClient.httpPost(url, params, null));
					// Only the first element of the response array is used; an empty array leaves
					// the local contact as it was stored.
					if (jsonArr.length() > 0) {
						parseUserContent(jsonArr.getJSONObject(0));
					}
				} catch (Exception e) {
					// 查询失败时联系人仍以未认证保存着
					SMTLog.e(TAG, e.getMessage());
				}
				// Sent after the try so the dialog closes and the screen finishes whether the
				// lookup succeeded or threw.
				saveHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch the dialog and views
	 * for work posted from the worker thread.
	 */
	private Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			showBaseToast(R.string.contact_added_successfully);
			// Each listener call is wrapped separately, so a failure while notifying one list does
			// not stop the other notification or the finish.
			try {
				ContactListFragment.changeListener.contactChanged();
			} catch (Exception e) {
				SMTLog.e("contactChanged", e.getMessage());
			}
			try {
				RecentCallsFragment.callRecordListener.callRecordChanged();
			} catch (Exception e) {
				SMTLog.e("RecentCallsFragmentChanged", e.getMessage());
			}
			finish();
		}
	};

	/**
	 * Stores the trimmed text under the given property name only when it is not empty, so blank
	 * fields add no property.
	 */
	private static void setTextProperty(EMUser user, String name, TextView textView) {
		String value = textView.getText().toString().trim();
		if (!TextUtils.isEmpty(value)) {
			user.setProperty(name, value);
		}
	}

	/**
	 * 服务器返回的用户资料并入本地通讯录，有voip账号的标为已认证；本地填的备注等保留
	 */
	private void parseUserContent(JSONObject jsonobj) {
		String username = getJSONString(jsonobj, "username");
		String nick = getJSONString(jsonobj, "nick");
		String voipAccount = getJSONString(jsonobj, "voipAccount");
		// Merges into the existing local user of that name if there is one. Properties set in
		// save, such as note, company and address, are kept, while the server fields overwrite the
		// rest.
		EMUser user = EMUserManager.getInstance().getUserByName(username);
		if (user == null) {
			user = new EMUser();
		}
		user.setUserName(username);
		user.setMobile(getJSONString(jsonobj, "mobile"));
		user.setSignature(getJSONString(jsonobj, "signature"));
		user.setNick(TextUtils.isEmpty(nick) ? username : nick);
		user.setEid(CommonUtils.getJID(username));
		user.setAvatorUrl(getJSONString(jsonobj, "picture"));
		user.setProperty("pinCode", getJSONString(jsonobj, "pinCode"));
		user.setProperty("voipAccount", voipAccount);
		user.setProperty("sex", getJSONString(jsonobj, "sex"));
		// An empty voipAccount leaves the flag untouched.
		if (!TextUtils.isEmpty(voipAccount)) {
			user.setProperty("CONTACT_ISIDENTIFIED", true);
		}
		// The header is recomputed because the nickname may have changed.
		setHeader(user);
		EMUserManager.getInstance().updateLocalUser(user);
	}

	/**
	 * 通讯录分组字母：取备注、昵称或用户名的首字，数字或a-z以外的为"#"
	 */
	private static void setHeader(EMUser user) {
		// As the source of the group letter, the note comes before the nickname, and the nickname
		// before the username.
		String headerName = user.getStringProperty("CONTACT_NOTE", null);
		if (TextUtils.isEmpty(headerName)) {
			headerName = TextUtils.isEmpty(user.getNick()) ? user.getUsername() : user.getNick();
		}
		// A leading digit maps straight to "#" without pinyin, e.g. a contact named only by its
		// phone number.
		if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
			return;
		}
		try {
			user.setHeader(PinYin.getPinYinFirstChar(headerName.trim()));
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		String header = user.getHeader();
		// Anything whose first character is not a-z after lowercasing becomes "#". This includes
		// an empty result and a pinyin failure that left no header.
		if (TextUtils.isEmpty(header) || header.toLowerCase().charAt(0) < 'a' || header.toLowerCase().charAt(0) > 'z') {
			user.setHeader("#");
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so a dialog still showing when the screen is destroyed is not left
		// attached to it.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		super.onDestroy();
	}

	/**
	 * 返回（布局中android:onClick）
	 */
	public void back(View view) {
		finish();
	}
}
