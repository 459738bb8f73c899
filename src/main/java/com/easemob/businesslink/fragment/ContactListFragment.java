/*
 * Shows the signed-in user's contacts as a sorted list with a sidebar, plus a drop-down menu to
 * add a contact, import from the phone or refresh from the server. contactChanged rebuilds the
 * list from the user manager's stored users; it runs at setup and again, through the static
 * changeListener, after a refresh. A refresh runs refreshRun on a new thread: it posts the phone's
 * numbers to a friend-lookup endpoint, merges the reply with stored users, fetches their profiles
 * and stores them through parseJsonMethod. It then posts a code to refresHandler, which redraws or
 * shows a toast on the fragment's own thread. setUpView must run before contactChanged, because it
 * creates contactList.
 */
package com.easemob.businesslink.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.ContactDetailsActivity;
import com.easemob.businesslink.activity.GroupsActivity;
import com.easemob.businesslink.activity.NewContactActivity;
import com.easemob.businesslink.activity.PickContactFromPhoneActivity;
import com.easemob.businesslink.adapter.ContactAdapter;
import com.easemob.businesslink.dao.ContactChangeListener;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.businesslink.widget.Sidebar;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.utils.PinYin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the static changeListener in setUpView, so the refresh path can ask the
 * current instance to reload.
 */
public class ContactListFragment extends BaseFragment implements ContactChangeListener {

	private static final String TAG = "ContactListFragment";

	private ContactAdapter contactAdapter;
	private InputMethodManager inputMethodManager;
	private List<EMUser> contactList;
	private ListView contactListView;

	private Sidebar sidebar;
	private ImageView newContactView;
	private ImageView groupsView;
	private PopupWindow popupWindow;

	/**
	 * Request code passed when opening the phone contact picker from the popup's import row.
	 */
	protected static final int REQUEST_CODE_SELECT_USER_FROM_PHONE = 0;

	/**
	 * Holds the instance that last ran setUpView; refresHandler reloads the list through this
	 * reference rather than through this.
	 */
	public static ContactChangeListener changeListener;

	@Override
	protected View setViewLayout() {
		return inflater.inflate(R.layout.fragment_address_list, container, false);
	}

	@Override
	protected void findViewById() {
		contactListView = (ListView) getView().findViewById(R.id.list);
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		sidebar.setListView(contactListView);
		newContactView = (ImageView) getView().findViewById(R.id.iv_new_contact);
		groupsView = (ImageView) getView().findViewById(R.id.iv_groups);
	}

	@Override
	protected void setUpView() {
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Set before the first contactChanged so that a refresh can reach this instance as soon as
		// the view is up.
		changeListener = this;
		newContactView.setOnClickListener(this);
		groupsView.setOnClickListener(this);

		// The list must exist before contactChanged, which clears it, refills it and builds the
		// adapter that the item click listener below reads positions from.
		contactList = new ArrayList<EMUser>();
		contactChanged();

		contactListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 进入联系人详情页面
				startActivity(new Intent(getActivity(), ContactDetailsActivity.class).putExtra("userId", contactAdapter.getItem(position).getUsername()));
			}
		});

		contactListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list hides the soft keyboard unless the window's soft input
				// mode is the hidden state; returning false lets the list still scroll and take
				// clicks.
				if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					if (getActivity().getCurrentFocus() != null)
						inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});

		sidebar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same keyboard hiding for the sidebar; returning false leaves the sidebar's own
				// touch handling in effect.
				if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					if (getActivity().getCurrentFocus() != null)
						inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
	}

	/**
	 * Builds the drop-down menu; onClickEvent calls this only while the popupWindow field is null
	 * and then reuses the stored window.
	 */
	private PopupWindow initPopuWindow() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 引入窗口配置文件
		View popupView = mLayoutInflater.inflate(R.layout.popup_new_contact, null);
		// 创建PopupWindow对象
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// 需要设置一下此参数，点击外边可消失
		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.popup_bg_new_cotact));// 设置点击窗口外边窗口消失
		popupWindow.setOutsideTouchable(true);
		// 设置弹出窗体动画效果
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.update();
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);

		// 解决返回键无法使用
		popupView.setFocusableInTouchMode(true);
		// Because the popup view is focusable in touch mode, it receives key events, and any key
		// pressed while the menu shows, Back included, closes it and is consumed.
		popupView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		TextView newContactText = (TextView) popupView.findViewById(R.id.tv_new_contact);
		final TextView improtText = (TextView) popupView.findViewById(R.id.import_from_contact_list);
		TextView refreshText = (TextView) popupView.findViewById(R.id.refresh_contact);

		// 解决使用View.getWidth()为0的解决方案
		improtText.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Before each draw the window width follows the import row's measured width plus 5
				// pixels, because a view's width reads as 0 until it has been laid out; returning
				// true lets the draw go ahead.
				popupWindow.setWidth(improtText.getWidth() + 5);
				return true;
			}
		});

		// 新建联系人
		newContactText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), NewContactActivity.class));
				popupWindow.dismiss();
			}
		});

		improtText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				startActivityForResult(new Intent(getActivity(), PickContactFromPhoneActivity.class), REQUEST_CODE_SELECT_USER_FROM_PHONE);
			}
		});

		refreshText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (!CommonUtils.isNetWorkConnected(getActivity())) {
					ToastUtil.showShort(getActivity(), R.string.network_not_connection);
				} else {
					// Refreshes are limited to one per 90 seconds: with the last refresh stored at
					// 1,000,000 ms and now at 1,060,000 ms, the gap is 60,000 < 90000, so only the
					// toast shows. The new time is saved before the thread starts, so a refresh
					// that later fails still starts the wait.
					long longcurrentTime = System.currentTimeMillis();
					long longrefreshTime = PreferenceUtils.getInstance(getActivity()).getRefreshContactTime();

					if (longcurrentTime - longrefreshTime < 90000) {
						ToastUtil.showShort(getActivity(), R.string.intervals_of_90_seconds);
					} else {
						PreferenceUtils.getInstance(getActivity()).setRefreshContactTime(longcurrentTime);
						ToastUtil.showShort(getActivity(), R.string.loading);
						new Thread(refreshRun).start();
					}
				}
			}
		});

		return popupWindow;
	}

	/**
	 * Runs off the main thread, so it reaches the screen only through refresHandler: code 0 after
	 * profiles are stored, 1 on an exception, 2 when the phone yields no contacts.
	 */
	Runnable refreshRun = new Runnable() {

		@Override
		public void run() {

			Map<String, EMUser> uMaps = CommonUtils.getContact(getActivity());
			if (uMaps.size() != 0) {
				// Joins the map keys with '-' into one JSON string and then cuts the trailing
				// dash; keys 123 and 456 give {"phoneNumber":"123-456"}.
				String jsonStr = "{\"phoneNumber\":\"";
				for (Map.Entry<String, EMUser> item : uMaps.entrySet()) {
					jsonStr += item.getKey();
					jsonStr += "-";
				}
				jsonStr = jsonStr.substring(0, jsonStr.length() - 1);
				jsonStr = jsonStr + "\"}";

				// 获取查询好友的路径
				String url = CommonUtils.getRestBaseUrl(getActivity()) + "users/" + EMUserManager.getInstance().getCurrentUserName() + "/findFriends";

				try {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json");
					String content = ApacheHttpClient.httpPost(url, jsonStr, headers);
					SMTLog.d("url:", url + ";content" + content);
					if (!TextUtils.isEmpty(content)) {
						JSONArray jsonArr = new JSONArray(content);
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj = jsonArr.getJSONObject(i);
							String strNumber = jsonObj.getString("number");
							boolean boolAuth = jsonObj.getBoolean("auth");

							// Numbers the server marks as not authenticated are removed from the
							// map; the rest are kept, given their number as mobile and flagged
							// CONTACT_ISIDENTIFIED.
							if (!boolAuth) {
								// 未认证的用户
								uMaps.remove(strNumber);
							} else {
								// 认证的用户
								EMUser user = uMaps.get(strNumber);
								user.setMobile(strNumber);
								user.setProperty("CONTACT_ISIDENTIFIED", boolAuth);
								uMaps.put(strNumber, user);
							}
						}
						// Stored users are added only under keys the phone scan lacks, so on a
						// clash the phone entry wins.
						Map<String, EMUser> allUsers = EMUserManager.getInstance().getAllUsers();
						// 合并本地已有的用户
						for (Map.Entry<String, EMUser> item : allUsers.entrySet()) {
							if (!uMaps.containsKey(item.getKey())) {
								uMaps.put(item.getKey(), item.getValue());
							}
						}
						// 批量获取用户资料
						String addUrl = CommonUtils.getRestBaseUrl(getActivity()) + "queryUsers";
						// Asks for profiles of every remaining key as {"smtUsers":"a,b"}; the size
						// check stops the substring from cutting the opening quote when the map
						// has become empty.
						String params = "{\"smtUsers\":\"";

						for (Map.Entry<String, EMUser> item : uMaps.entrySet()) {
							params = params + item.getKey() + ",";
						}
						if (uMaps.size() >= 1)
							params = params.substring(0, params.length() - 1);
						params = params + "\"}";
						String newFriendsContent = ApacheHttpClient.httpPost(addUrl, params, null);
						// Profiles are written to local storage first, so the reload triggered by
						// code 0 reads the new data.
						parseJsonMethod(newFriendsContent);
						refresHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					if (e != null && e.getMessage() != null)
						SMTLog.e(TAG, e.getMessage());
					refresHandler.sendEmptyMessage(1);
				}

			} else {
				refresHandler.sendEmptyMessage(2);
			}

		}
	};

	/**
	 * Handles refreshRun's codes on the thread that built the fragment. For code 0 it reloads this
	 * list through the static changeListener and notifies the recent-calls screen, each call in
	 * its own try so that one failing does not block the other.
	 */
	Handler refresHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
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

				break;
			case 1:
				ToastUtil.showShort(getActivity(), R.string.refresh_fail);
				break;
			case 2:
				ToastUtil.showShort(getActivity(), R.string.no_refresh);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Saves each profile in a JSON array to the user manager, reusing the stored user with that
	 * username or creating one. A missing nick falls back to the username, and a non-empty
	 * voipAccount marks the user identified. A JSONException ends the loop; users saved before it
	 * stay saved.
	 */
	public void parseJsonMethod(String content) {
		try {

			JSONArray jsonArr = new JSONArray(content);
			if (jsonArr.length() != 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonobj = jsonArr.getJSONObject(i);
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
					if (!TextUtils.isEmpty(voipAccount)) {
						user.setProperty("CONTACT_ISIDENTIFIED", true);
					}
					// A failure reading CONTACT_NOTE is swallowed and treated as having no note.
					String strUserNote = null;
					try {
						strUserNote = user.getStringProperty("CONTACT_NOTE");
					} catch (Exception e) {
					}

					// The sort header comes from the note if set, else the nick, else the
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

					// A leading digit gives '#', so a name such as "13800001111" is filed under
					// '#'. Otherwise the pinyin first character is used, and if its lowercase form
					// falls outside a to z the header is also '#'.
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
			}

		} catch (JSONException e) {
			SMTLog.e("PickContactFromPhone", e.getMessage());
		}
	}

	@Override
	protected void loadAndShowData() {
	}

	/**
	 * The popup is built on the first tap and reused after that, anchored below the new-contact
	 * icon.
	 */
	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.iv_new_contact:
			if (popupWindow == null) {
				popupWindow = initPopuWindow();
			}
			popupWindow.showAsDropDown(newContactView);
			break;
		case R.id.iv_groups:
			startActivity(new Intent(getActivity(), GroupsActivity.class));

		default:
			break;
		}

	}

	@Override
	public void contactChanged() {
		contactList.clear();
		// 获取所有好友
		Map<String, EMUser> users = EMUserManager.getInstance().getAllUsers();
		if (users == null) {
			users = new HashMap<String, EMUser>();
		}
		// 秘书
		if (users.containsKey("19900000000")) {
			// If the entry with this fixed id is already stored, it is given its mobile, an empty
			// header and its JID, then written back. Otherwise a new entry with the localized
			// secretary nick is only put into this map, without calling updateLocalUser.
			EMUser xiaomishu = users.get("19900000000");
			xiaomishu.setMobile("19900000000");
			xiaomishu.setHeader("");
			xiaomishu.setEid(CommonUtils.getJID("19900000000"));
			EMUserManager.getInstance().updateLocalUser(xiaomishu);

		} else {
			EMUser xiaomishu = new EMUser("19900000000");
			xiaomishu.setNick(getActivity().getString(R.string.smt_secretary));
			xiaomishu.setHeader("");
			xiaomishu.setEid(CommonUtils.getJID("19900000000"));
			xiaomishu.setMobile("19900000000");
			users.put("19900000000", xiaomishu);

		}

		Collection<EMUser> values = users.values();
		// The list holds the stored users and the secretary, and the signed-in user is left out.
		for (Iterator iterator = values.iterator(); iterator.hasNext();) {
			EMUser emUser = (EMUser) iterator.next();
			if (!emUser.getUsername().equals(EMUserManager.getInstance().getCurrentUserName())) {
				contactList.add(emUser);
			}
		}

		// Null users sort first; all other pairs are ordered by EMUser.compare.
		Collections.sort(contactList, new Comparator<EMUser>() {

			@Override
			public int compare(EMUser lhs, EMUser rhs) {
				if (rhs == null) {
					return 1;
				}
				if (lhs == null) {
					return -1;

				}

				return lhs.compare(rhs);
			}
		});
		// A new adapter is created on each reload and is handed the sidebar along with the sorted
		// list.
		contactAdapter = new ContactAdapter(getActivity(), R.layout.row_contact, contactList, sidebar);
		contactListView.setAdapter(contactAdapter);
		contactAdapter.notifyDataSetChanged();

	}
}
