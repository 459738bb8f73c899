/*
 * Lets the user choose phone contacts that are not yet known users and submit them. setUpView
 * starts a background thread that loads the device contacts, drops every key already present in
 * EMUserManager's users and posts the result to contactLoadHandler. On success (what 0) the
 * handler builds the sorted checkbox list; on failure (what 1) it offers a retry dialog. save
 * sends the checked numbers to the findFriends endpoint, then either stores each checked user
 * locally or queries queryUsers and merges the reply through parseJsonMethod. Codes 2 to 4 report
 * the outcome as toasts, since the activity finishes as soon as the save thread starts.
 */
package com.easemob.businesslink.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.businesslink.R;
import com.easemob.businesslink.adapter.PhoneContactAdapter;
import com.easemob.businesslink.fragment.ContactListFragment;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.businesslink.widget.Sidebar;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.utils.PinYin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickContactFromPhoneActivity extends BaseActivity {
	private ListView listView;
	private Sidebar sidebar;
	private InputMethodManager inputMethodManager;
	private PhoneContactAdapter adapter;
	private View progressLayout;
	private View emptyView;
	/**
	 * Read once here and later used to build the findFriends URL in save.
	 */
	private String currentUsername;

	@Override
	protected void findViewById() {
		listView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		progressLayout = findViewById(R.id.progressLayout);
		emptyView=findViewById(R.id.emptyView);
		// The sidebar stays hidden and the progress layout stays shown until handler case 0 swaps
		// them.
		sidebar.setVisibility(View.INVISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
		currentUsername=EMUserManager.getInstance().getCurrentUserName();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_pick_contacts;
	}

	@Override
	protected void onClickEvent(View view) {
	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected void setUpView() {
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// Hides the soft keyboard when the window is not in hidden input state and a view has
		// focus; returning false lets the touch still reach the list for scrolling.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(PickContactFromPhoneActivity.this.getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
		// 设置sidebar的touch事件
		sidebar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(PickContactFromPhoneActivity.this.getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
		// 获取设置contactlist
		new Thread() {
			public void run() {
				try {
					// Runs off the UI thread; results go back through contactLoadHandler, whose
					// handleMessage does all the view work.
					final Map<String, EMUser> contactList = CommonUtils.getContact(CTX);
					Map<String, EMUser> globle=EMUserManager.getInstance().getAllUsers();
					// Any contact whose key already belongs to a known user is removed, so only
					// new entries are offered.
					for (Map.Entry<String, EMUser> item:globle.entrySet()) {
						if (contactList.containsKey(item.getKey())) {
							contactList.remove(item.getKey());
						}
					}
					Message msg = Message.obtain();
					msg.obj = contactList;
					msg.what = 0;
					contactLoadHandler.sendMessage(msg);

				} catch (Exception e) {
					SMTLog.e("pickContactFromPhone", "content:Exception" + e.getMessage());
					e.printStackTrace();
					// What 1 makes the handler show the reload or cancel dialog.
					contactLoadHandler.sendEmptyMessage(1);
				}
			}
		}.start();

	}

	public void back(View view) {
		finish();
	}

	/**
	 * handler加载联系人
	 */
	Handler contactLoadHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressLayout.setVisibility(View.GONE);
				sidebar.setVisibility(View.VISIBLE);
				Map<String, EMUser> libContactMap = (Map<String, EMUser>) msg.obj;
				List<EMUser> libContactList = new ArrayList<EMUser>();
				libContactList.addAll(libContactMap.values());
				// An empty result still builds the adapter, so the empty view set below is shown
				// along with the toast.
				if (libContactList.size() == 0) {
					Toast.makeText(CTX, R.string.no_data, Toast.LENGTH_LONG).show();
				}
				Collections.sort(libContactList, new Comparator<EMUser>() {
					@Override
					public int compare(EMUser lhs, EMUser rhs) {
						return lhs.compare(rhs);
					}
				});
				adapter = new PhoneContactAdapter(CTX, R.layout.row_contact_with_checkbox, libContactList, sidebar);
				listView.setAdapter(adapter);
				listView.setEmptyView(emptyView);
				sidebar.setListView(listView);
				// 点击条目切换勾选状态
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Tapping anywhere on a row toggles that row's checkbox through the view
						// holder stored in the row's tag.
						PhoneContactAdapter.ViewHolder vh = (PhoneContactAdapter.ViewHolder) view.getTag();
						vh.checkbox.toggle();
					}
				});
				break;
			case 1:
				// The isFinishing check keeps the dialog from being shown on an activity that is
				// already closing; reload runs setUpView again, which starts a fresh load thread.
				if (!isFinishing()) {
					new AlertDialog.Builder(CTX).setTitle(R.string.info).setMessage(R.string.loading_fail)
							.setPositiveButton(R.string.reloading, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									setUpView();
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				}
				break;
			case 2:
				ToastUtil.showShort(CTX, R.string.contact_added_successfully);
				try {
					// The static listener may be unset; any exception from it is only logged, so
					// the success toast still shows.
					ContactListFragment.changeListener.contactChanged();
				} catch (Exception e) {
					SMTLog.e("contactChanged", e.getMessage());
				}
				break;
			case 3:
				ToastUtil.showShort(CTX, R.string.error_please_again);
				break;
			case 4:
				ToastUtil.showShort(CTX, R.string.in_loading);
				break;
			default:
				break;
			}
		}
	};

	public void save(View view) {

		// The adapter is null until load case 0 runs, so save does nothing before the list is
		// shown.
		if (adapter != null) {
			final Map<String, EMUser> checkUsers = adapter.getCheckedUsers();

			if (checkUsers.size() == 0) {
				ToastUtil.showShort(CTX, R.string.select_a_contacts);
			} else {
				new Thread() {
					public void run() {
						try {
							// This only warns the user; the request still goes ahead.
							if (checkUsers.size() > 25) {
								contactLoadHandler.sendEmptyMessage(4);
							}
							// Builds the body by hand, joining the checked keys with "-". For
							// example, keys 123 and 456 give "123-456-", the substring drops the
							// trailing dash and the body becomes {"phoneNumber":"123-456"}. The
							// size check above guarantees at least one key.
							String jsonStr = "{\"phoneNumber\":\"";
							for (String number : checkUsers.keySet()) {
								jsonStr += number;
								jsonStr += "-";
							}
							jsonStr = jsonStr.substring(0, jsonStr.length() - 1);
							jsonStr += "\"}";

							String url = CommonUtils.getRestBaseUrl(CTX) + "users/" + currentUsername + "/findFriends";
			
							Map<String,String>maps=new HashMap<String,String>();
							maps.put("Content-Type", "application/json");
							String content = ApacheHttpClient.httpPost(url, jsonStr, maps);

							// An empty response ends the thread without sending any handler
							// message.
							if (TextUtils.isEmpty(content))
								return;
							// Each reply item carries a number and an auth flag. The flag is
							// stored as CONTACT_ISIDENTIFIED on the matching checked user, and
							// numbers that were not checked are ignored.
							JSONArray jsonArr = new JSONArray(content);
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject jsonObj = jsonArr.getJSONObject(i);
								String strNumber = jsonObj.getString("number");
								boolean boolAuth = jsonObj.getBoolean("auth");
								if (checkUsers.containsKey(strNumber)) {
									EMUser emu = checkUsers.get(strNumber);
									emu.setProperty("CONTACT_ISIDENTIFIED", boolAuth);
									checkUsers.put(strNumber, emu);
								}
							}
							for (EMUser emUser:checkUsers.values()) {
								boolean auth = emUser.getBoolProperty("CONTACT_ISIDENTIFIED", false);
								// 未添加smt用户 不想远程接口添加用户
								if (!auth) {
									emUser.setEid(CommonUtils.getJID(emUser.getUsername()));
									// The index header comes from the note, else the nick, else
									// the username.
									String headerName = null;
									String strUserNote = null;
									try {
										strUserNote = emUser.getStringProperty("CONTACT_NOTE");
									} catch (Exception e) {

									}
									if (!TextUtils.isEmpty(strUserNote)) {
										headerName = strUserNote;
									} else if (!TextUtils.isEmpty(emUser.getNick())) {
										headerName = emUser.getNick();
									} else {
										headerName = emUser.getUsername();
									}

									// 首字符为数字，则为#
									if (Character.isDigit(headerName.charAt(0))) {
										emUser.setHeader("#");
									} else {
										try {
											emUser.setHeader(PinYin.getPinYinFirstChar(headerName.trim()));
										} catch (BadHanyuPinyinOutputFormatCombination e) {
											e.printStackTrace();
										}
										char header = emUser.getHeader().toLowerCase().charAt(0);
										// 不是a-z的字母，则为#
										if (header < 'a' || header > 'z') {
											emUser.setHeader("#");
										}
									}
									EMUserManager.getInstance().updateLocalUser(emUser);
									continue;
								}

								String addUrl = CommonUtils.getRestBaseUrl(CTX) + "queryUsers";
								String params = "{\"smtUsers\":\"" + emUser.getMobile() + "\"}";
								
								// A failure for one user is logged and the loop moves on to the
								// next.
								try {
									String strContent = ApacheHttpClient.httpPost(addUrl, params, null);
									parseJsonMethod(strContent, emUser);
								} catch (Exception e) {
									SMTLog.d("PickContact", e.getMessage());
								}
							}
							// Sent after every checked user has been processed; an exception
							// outside the per-user try sends 3 instead.
							contactLoadHandler.sendEmptyMessage(2);
						} catch (Exception e) {
							contactLoadHandler.sendEmptyMessage(3);
						}
					}
				}.start();
				// The save thread keeps running after the activity finishes.
				finish();
			}
		}

	}
	
	/**
	 * Reads only the first object of the reply array; an empty array throws JSONException, which
	 * is only logged. The server values are merged into the existing local user with the returned
	 * username, or into a new EMUser, then saved with updateLocalUser.
	 */
	public void parseJsonMethod(String content,EMUser emUser){
		try {
		JSONArray jsonArr=new JSONArray(content);
		JSONObject jsonobj=jsonArr.getJSONObject(0);
		String username=null;
		String nick=null;
		String sex=null;
		String mobile=null;
		String signature=null;
		String voipAccount=null;
		String picture=null;
		String pinCode=null;
		username=getJSONString(jsonobj,"username");
		nick=getJSONString(jsonobj,"nick");
		sex=getJSONString(jsonobj,"sex");
		mobile=getJSONString(jsonobj,"mobile");
		signature=getJSONString(jsonobj,"signature");
		voipAccount=getJSONString(jsonobj,"voipAccount");
		picture=getJSONString(jsonobj,"picture");
		pinCode=getJSONString(jsonobj,"pinCode");
		
		// Reusing the stored user keeps any fields that are not overwritten below.
		EMUser emu=EMUserManager.getInstance().getUserByName(username);
		if(emu==null)
			emu=new EMUser();
		emu.setUserName(username);
		emu.setMobile(mobile);
		emu.setSignature(signature);
		if (TextUtils.isEmpty(nick)) {
			emu.setNick(username);
		} else {
			emu.setNick(nick);
		}
		emu.setEid(CommonUtils.getJID(username));
		emu.setAvatorUrl(picture);
		emu.setProperty("pinCode", pinCode);
		emu.setProperty("voipAccount", voipAccount);
		emu.setProperty("sex",sex);
		// 设置自己的备注
		String emUserNote = null;
		// The note comes from the phone-side emUser, so a locally set note survives the merge.
		try {
			emUserNote = emUser.getStringProperty("CONTACT_NOTE");
		} catch (Exception e) {

		}
		if (!TextUtils.isEmpty(emUserNote)) {
			emu.setProperty("CONTACT_NOTE", emUserNote);

		}
		// 有voip账号则为已认证
		if (!TextUtils.isEmpty(voipAccount)) {
			emu.setProperty("CONTACT_ISIDENTIFIED", true);
		}
		
		// Uses the same note, nick, username and first-letter rules as save, so both paths file
		// users under the same index letters.
		String headerName = null;
		String strUserNote = null;
		try {
			strUserNote = emu.getStringProperty("CONTACT_NOTE");
		} catch (Exception e) {

		}
		if (!TextUtils.isEmpty(strUserNote)) {
			headerName = strUserNote;
		} else if (!TextUtils.isEmpty(emu.getNick())) {
			headerName = emu.getNick();
		} else {
			headerName = emu.getUsername();
		}

		// 首字符为数字，则为#
		if (Character.isDigit(headerName.charAt(0))) {
			emu.setHeader("#");
		} else {
			try {
				emu.setHeader(PinYin.getPinYinFirstChar(headerName.trim()));
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}

			char header = emu.getHeader().toLowerCase().charAt(0);

			// 不是a-z的字母，则为#
			if (header < 'a' || header > 'z') {
				emu.setHeader("#");
			}

		}
		
		EMUserManager.getInstance().updateLocalUser(emu);
		} catch (JSONException e) {
			SMTLog.e("PickContactFromPhone", e.getMessage());
		}
	}
	
}
