/*
 * Lists the stored call records and opens a dial-pad popup that searches local contacts and places
 * calls. Records load from the database on a worker thread, and loadHandler puts them in the list.
 * The right button switches a selection mode in which checked records are deleted on a worker
 * thread, with deleteHandler reloading the list. While the popup is open the same ListView shows
 * contact matches, until closePopupWindow puts the call list back. A number without an identified
 * local contact is looked up with a queryUsers POST on a worker thread; checkUserHandler then
 * calls it or shows an error, and toCallPhone picks the call route by device type.
 */
package com.easemob.businesslink.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.BaseActivity;
import com.easemob.businesslink.activity.NewContactActivity;
import com.easemob.businesslink.activity.SwipeCardCheckActivity;
import com.easemob.businesslink.adapter.CallRecordAdapter;
import com.easemob.businesslink.adapter.DailContactAdapter;
import com.easemob.businesslink.dao.OnCallRecordChangeListener;
import com.easemob.businesslink.db.BusinessLinkDB;
import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.entity.DialModel;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.utils.PinYin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话页面
 * 
 */

public class RecentCallsFragment extends BaseFragment implements
		OnCallRecordChangeListener {
	/**
	 * Set to this fragment in findViewById, so it holds the instance set up most recently;
	 * checkUserHandler and other code use it to ask for a reload of the call records.
	 */
	public static OnCallRecordChangeListener callRecordListener;
	private Button leftButton, rightButton;
	private ListView listView;
	private TextView txtTitle;
	private CallRecordAdapter adapter;
	private View mainLayout;
	/**
	 * True is normal mode, where item taps place calls; false is selection mode, with the delete
	 * button shown and item taps off. The value is also passed to the adapter on each refreshData.
	 */
	public boolean isEditText = true;
	private ImageView imgView;
	private PopupWindow popupWindow;
	private View btnAddContact;
	private EditText et;
	/**
	 * True from the imgView click that opens the dial popup until closePopupWindow. It decides
	 * whether onItemClick casts items to CallRecordEntity or DialModel, and whether loadHandler
	 * may swap the adapter.
	 */
	public boolean popupIsVisible;
	/**
	 * Both lists are created in initPopupWindow, so they stay null until the popup is first
	 * opened. initData fills this one with every dialable contact, and search copies its matches
	 * into contactList.
	 */
	private List<DialModel> allContactList;
	private List<DialModel> contactList;
	private DailContactAdapter contactAdapter;
	private RelativeLayout topBar;
	/**
	 * Filled from adapter.mChecked when delete is clicked, then read by the deleting worker
	 * thread.
	 */
	private List<CallRecordEntity> selectedCall = new ArrayList<CallRecordEntity>();
	private View progressLayout;
	private View emptyView;
	/**
	 * One progress dialog shared by both lookup paths. It is created on first use and dismissed by
	 * checkUserHandler or deleteHandler.
	 */
	private ProgressDialog pb = null;

	/**
	 * Started by setUpView for the first load and by callRecordChanged for each reload; several
	 * runs can overlap.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// 耗时操作，完成之后发送消息给Handler，完成UI更新；
			allCallRecord = BusinessLinkDB.getAllCallRecord(getActivity());
			loadHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Written by the loader thread and read by loadHandler only after its message arrives;
	 * deleteHandler also replaces it on the handler side.
	 */
	List<CallRecordEntity> allCallRecord;

	Handler loadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The mode toggle stays hidden from setUpView until this first load, because
			// onClickEvent dereferences adapter, which is null before this point.
			rightButton.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			adapter = new CallRecordAdapter(allCallRecord, getActivity());
			// While the dial popup is open the list keeps its matches; closing it shows this adapter.
			if (!popupIsVisible) {
				listView.setAdapter(adapter);
				listView.setEmptyView(emptyView);
			}
			adapter.refreshData(isEditText);
			// The selection mode keeps item taps off.
			if (isEditText)
				listView.setOnItemClickListener(onItemClick);
		};
	};

	/**
	 * Handles taps on two different lists: call records while the popup is closed, contact matches
	 * while it is open.
	 */
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (!CommonUtils.isNetWorkConnected(getActivity())) {
				ToastUtil.showShort(getActivity(), R.string.network_not_connection);
        	} else {
				String fromMobile = EMUserManager.getInstance().getCurrentUserName();
				if (!popupIsVisible) {
					try {
						// A call-record row is dialled straight to its OTHER_PHONE with no server
						// lookup; a failed cast or call is only logged.
						String strPhone = ((CallRecordEntity)parent.getItemAtPosition(position)).OTHER_PHONE;
						toCallPhone(fromMobile, strPhone);
					} catch (Exception e) {
						SMTLog.e("ccpHelper call", e.getMessage());
					}
				} else {
					if (!CommonUtils.isNetWorkConnected(getActivity())) {
		    			ToastUtil.showShort(getActivity(), R.string.network_not_connection);
		    		} else {
		    			// For device types 1 and 5, calling needs the application's SMT API;
		    			// without it a certificate error is shown and nothing is dialled.
		    			if (mApplication.getSMTApi() == null && (PreferenceUtils.getInstance(getActivity()).getDeviceType() == Integer.valueOf("1") || PreferenceUtils.getInstance(getActivity()).getDeviceType() == 5)) {
		    				ToastUtil.showShort(getActivity(), R.string.cert_init_error);
		    			} else {
							// Final so the worker thread below can read the number and the local
							// user.
							final String strPhone = ((DialModel) parent.getItemAtPosition(position)).telnum;
							final EMUser user = EMUserManager.getInstance().getUserByName(strPhone);
							boolean identified = false;
							try {
								// A null user or a missing property throws here, which leaves
								// identified false and sends the tap to the server lookup.
								identified = user.getBoolProperty("CONTACT_ISIDENTIFIED", false);
							} catch (Exception e) {
							}
							// Only contacts flagged as identified are called at once; all others
							// wait for the server lookup.
							if (identified) {
								toCallPhone(fromMobile, strPhone);
								closePopupWindow();
							} else {
								// The dialog is kept in pb and reused, so repeated taps do not
								// create new dialogs.
								if (pb == null) {
									pb = new ProgressDialog(getActivity());
								}
								pb.setMessage(getActivity().getString(R.string.connecting));
								pb.setCancelable(false);
								pb.show();
								
								// Posts {"smtUsers": number}, with JSONObject.quote escaping the
								// number. The reply goes to checkUserHandler as 0 for an empty
								// array, 1 with the number in obj once the users are stored, or 2
								// for any exception, such as a network failure or a reply that is
								// not a JSON array.
								new Thread() {
									public void run() {
										
										String addUrl = CommonUtils.getRestBaseUrl(getActivity()) + "queryUsers";
										String params = "{\"smtUsers\":" + JSONObject.quote(strPhone) + "}";
										try {
											String content = ApacheHttpClient.httpPost(addUrl, params, null);
											JSONArray jsonArr = new JSONArray(content);
											if (jsonArr.length() == 0) {
												checkUserHandler.sendEmptyMessage(0);
											} else {
												// An existing local user is updated through
												// parseJsonMethod; an unknown number is stored by
												// the application's stranger parser instead.
												if (null != user) {
													parseJsonMethod(content);
												} else {
													BusinesslinkApplication.getInstance().parseJsonMethodForStranger(getActivity(), content);
												}
												Message msg = Message.obtain();
												msg.what = 1;
												msg.obj = strPhone;
												checkUserHandler.sendMessage(msg);
											}
										} catch (Exception e) {
											checkUserHandler.sendEmptyMessage(2);
										}
									};
								}.start();
							}
		    			}
		    		}
					
				}
        	}
		}
	};

	/**
	 * Gets one message for each deleted record, and each message rereads every record and rebinds
	 * the list. Deleting three records therefore reloads three times, the last time seeing all
	 * three gone.
	 */
	@SuppressLint("HandlerLeak") 
	Handler deleteHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pb != null) pb.dismiss();
			switch (msg.what) {
			case 0:
				allCallRecord = BusinessLinkDB.getAllCallRecord(getActivity());
				adapter = new CallRecordAdapter(allCallRecord, getActivity());

				// Sets the list's bottom margin back to 0 dp, the same value closePopupWindow
				// uses; it takes effect at the next layout pass, which setAdapter below brings on.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
				try {
					params.bottomMargin = CommonUtils.convertDipOrPx(getActivity(), 0);
				} catch (Exception e) {
					SMTLog.e("RecentCallsFragment", e.getMessage());
				}
				listView.setAdapter(adapter);
				listView.setEmptyView(emptyView);
				adapter.refreshData(isEditText);
				break;

			default:
				break;
			}

		}

	};

	/**
	 * Handles every key of the dial popup. Each digit, * and # is inserted at the cursor rather
	 * than appended, so a number can be edited in the middle. Every edit fires the TextWatcher
	 * from initPopupWindow, which reruns search.
	 */
	View.OnClickListener btn_key_onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// et exists only after initPopupWindow has run.
			if (null == et) {
				return;
			}
			switch (v.getId()) {
			case R.id.ibtn_key_1:
				et.getText().insert(et.getSelectionEnd(), "1");
				break;
			case R.id.ibtn_key_2:
				et.getText().insert(et.getSelectionEnd(), "2");
				break;
			case R.id.ibtn_key_3:
				et.getText().insert(et.getSelectionEnd(), "3");
				break;
			case R.id.ibtn_key_4:
				et.getText().insert(et.getSelectionEnd(), "4");
				break;
			case R.id.ibtn_key_5:
				et.getText().insert(et.getSelectionEnd(), "5");
				break;
			case R.id.ibtn_key_6:
				et.getText().insert(et.getSelectionEnd(), "6");
				break;
			case R.id.ibtn_key_7:
				et.getText().insert(et.getSelectionEnd(), "7");
				break;
			case R.id.ibtn_key_8:
				et.getText().insert(et.getSelectionEnd(), "8");
				break;
			case R.id.ibtn_key_9:
				et.getText().insert(et.getSelectionEnd(), "9");
				break;
			case R.id.ibtn_key_l:
				et.getText().insert(et.getSelectionEnd(), "*");
				break;
			case R.id.ibtn_key_0:
				et.getText().insert(et.getSelectionEnd(), "0");
				break;
			case R.id.ibtn_key_r:
				et.getText().insert(et.getSelectionEnd(), "#");
				break;
			case R.id.ibtn_key_down:
				closePopupWindow();
				break;
			case R.id.ibtn_key_dail:
				// Dialling with empty input does nothing after the network and certificate checks.
				if (!CommonUtils.isNetWorkConnected(getActivity())) {
					ToastUtil.showShort(getActivity(), R.string.network_not_connection);
        		} else {
        			if (mApplication.getSMTApi() == null && (PreferenceUtils.getInstance(getActivity()).getDeviceType() == Integer.valueOf("1") || PreferenceUtils.getInstance(getActivity()).getDeviceType() == 5)) {
        				ToastUtil.showShort(getActivity(), R.string.cert_init_error);
        			} else {
						String fromMobile = EMUserManager.getInstance().getCurrentUserName();
						String strNumber = et.getText().toString();
						if (!TextUtils.isEmpty(strNumber)) {
							// A local contact marked as identified is called at once. An unknown
							// number that has a stored stranger pin code is called through
							// BaseActivity.call. Any other case, such as a known but unidentified
							// contact or a stranger without a pin code, falls through to the
							// server lookup. Each break inside these branches leaves the switch.
							EMUser otherUser = EMUserManager.getInstance().getUserByName(strNumber);
							if (otherUser != null) {
								boolean identified = false;
								try {
									identified = otherUser.getBoolProperty("CONTACT_ISIDENTIFIED", false);
								} catch (Exception e) {
								}
								if (identified) {
									toCallPhone(fromMobile, strNumber);
									closePopupWindow();
									break;
								}
							} else {
								String strPinCode = EMUserManager.getInstance().getStrangerPinCode(getActivity(), strNumber);
								if (!TextUtils.isEmpty(strPinCode)) {
									((BaseActivity) getActivity()).call(getActivity(), fromMobile, strNumber);
									closePopupWindow();
									break;
								}
							}
							
							if (pb == null) {
								pb = new ProgressDialog(getActivity());
							}
							pb.setMessage(getActivity().getString(R.string.connecting));
							pb.setCancelable(false);
							pb.show();
							
							new Thread() {
								public void run() {
									// The number is read from et again here rather than taken from
									// the outer strNumber. The user is looked up again after the
									// POST, so the choice between the two parsers uses the local
									// store as it is at that moment.
									String strNumber = et.getText().toString();
									String addUrl = CommonUtils.getRestBaseUrl(getActivity()) + "queryUsers";
									String params = "{\"smtUsers\":" + JSONObject.quote(strNumber) + "}";
									try {
										String content = ApacheHttpClient.httpPost(addUrl, params, null);
										JSONArray jsonArr = new JSONArray(content);
										EMUser otherUser = EMUserManager.getInstance().getUserByName(strNumber);
										if (jsonArr.length() == 0) {
											checkUserHandler.sendEmptyMessage(0);
										} else {
											if (null != otherUser) {
												parseJsonMethod(content);
											} else {
												BusinesslinkApplication.getInstance().parseJsonMethodForStranger(getActivity(), content);
											}
											Message msg = Message.obtain();
											msg.what = 1;
											msg.obj = strNumber;
											checkUserHandler.sendMessage(msg);
										}
									} catch (Exception e) {
										checkUserHandler.sendEmptyMessage(2);
									}
								};
							}.start();
						}
        			}
        		}
				break;
			case R.id.ibtn_key_del:
				// Deletes the one character before the cursor, so with "1385" and the cursor after
				// "8" the result is "135"; at position 0 nothing changes.
				int length = et.getSelectionEnd();
				if (length > 0) {
					et.getText().delete(length - 1, length);
				}
				break;
			// Only a string that CommonUtils.isMobileNO accepts opens the new-contact screen,
			// passed in the "telphone" extra.
			case R.id.add_new_contact:
				String strTel = et.getText().toString().trim();
				if (CommonUtils.isMobileNO(strTel) == false) {
					ToastUtil.showShort(getActivity(), R.string.input_correct_mobile_phone);
					return;
				}

                getActivity().startActivity(new Intent(getActivity(), NewContactActivity.class).putExtra("telphone", strTel));
				closePopupWindow();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on the handler's thread once a lookup thread finishes, so the dialog and views are
	 * touched here and not in the worker.
	 */
	Handler checkUserHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (pb != null) {
				if (pb.isShowing()) {
					pb.dismiss();
				}
			}	
			switch (msg.what) {
			case 0:
				Toast.makeText(getActivity(), getString(R.string.notcall), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				String telNumber = msg.obj.toString();
				String fromMobile = EMUserManager.getInstance().getCurrentUserName();
				
				toCallPhone(fromMobile, telNumber);
				closePopupWindow();
				try {
		    		// Both listeners are static fields that may not be set; the
		    		// NullPointerException is caught and logged only when it carries a message.
		    		ContactListFragment.changeListener.contactChanged();
		    	} catch (Exception e) {
		    		if (null != e) {
		    			if (null != e.getMessage()) {
		    	    		SMTLog.e("contactChanged", e.getMessage());
		    	    	}
		    		}
		    	}
				try {
					// Reloads this fragment's own call list so a record of the new call can show
					// up.
					RecentCallsFragment.callRecordListener.callRecordChanged();
		    	} catch (Exception e) {
		    		if (null != e) {
		    			if (null != e.getMessage()) {
		    				SMTLog.e("RecentCallsFragmentChanged", e.getMessage());
		    	    	}
		    		}
		    	}
				break;
			case 2:
				Toast.makeText(getActivity(), R.string.failed_to_connect_server, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected View setViewLayout() {
		// Uses the inflater and container provided by BaseFragment, with attachToRoot false.
		return inflater.inflate(R.layout.fragment_recent_calls, container, false);
	}

	@Override
	protected void findViewById() {
		// Registers this instance as the shared reload listener before any lookup can finish.
		callRecordListener = this;
		listView = (ListView) getView().findViewById(R.id.listView);
		imgView = (ImageView) getView().findViewById(R.id.imgView);
		leftButton = (Button) getView().findViewById(R.id.leftButton);
		rightButton = (Button) getView().findViewById(R.id.rightButton);
		// mainLayout comes from the activity, not the fragment view, and is the anchor that the
		// dial popup is shown against.
		mainLayout = getActivity().findViewById(R.id.mainLayout);
		txtTitle = (TextView) getView().findViewById(R.id.message_title);
		btnAddContact = getView().findViewById(R.id.addcontact);
		progressLayout = getView().findViewById(R.id.progressLayout);
		emptyView = getView().findViewById(R.id.emptyView);
		
		topBar = (RelativeLayout) getView().findViewById(R.id.top_bar);
		topBar.setVisibility(View.VISIBLE);

		leftButton.setVisibility(View.GONE);
		rightButton.setText("");
		rightButton.setBackgroundResource(R.drawable.mm_title_remove);

		// 编辑模式
		isEditText = true;
		
		// The spinner stays visible until loadHandler hides it after the first load.
		progressLayout.setVisibility(View.VISIBLE);
		
	}

	@Override
	protected void setUpView() {
		imgView.setOnClickListener(this);
		btnAddContact.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		contactAdapter = new DailContactAdapter(getActivity());

		rightButton.setVisibility(View.GONE);
		
		// The first load starts only after the listeners are set and the toggle is hidden.
		new Thread(runnable).start();
	}

	@Override
	protected void loadAndShowData() {

	}
	
	/**
	 * Device types 1 and 5 call through BaseActivity.call; type 2 opens SwipeCardCheckActivity
	 * with the number in "callout"; any other type does nothing.
	 */
	private void toCallPhone(String fromMobile, String targetNumber) {
		if (PreferenceUtils.getInstance(getActivity()).getDeviceType() == Integer.valueOf("1") || PreferenceUtils.getInstance(getActivity()).getDeviceType() == Integer.valueOf("5")) {
			((BaseActivity) getActivity()).call(getActivity(), fromMobile, targetNumber);
		} else {
			if (PreferenceUtils.getInstance(getActivity()).getDeviceType() == Integer.valueOf("2")) {
				Intent intent = new Intent(getActivity(), SwipeCardCheckActivity.class);
				intent.putExtra("callout", targetNumber);
				startActivity(intent);
			}
		}
	}

	/**
	 * For each object in the server's array, merges the fields into the matching local user, or
	 * into a new EMUser, computes its index header and saves it. Called from the lookup worker
	 * threads. A JSONException stops the loop and is logged, while users saved before it stay
	 * saved.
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
					if (null == user) {
						user = new EMUser();
					}
					user.setUserName(username);
					user.setMobile(mobile);
					user.setSignature(signature);
					// A missing nick falls back to the username, so the header chain below seldom
					// reaches its last branch.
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
					// The identified flag is only ever set here, never cleared, so a user whose
					// voipAccount comes back empty keeps an earlier true value.
					if (!TextUtils.isEmpty(voipAccount)) {
						user.setProperty("CONTACT_ISIDENTIFIED", true);
					}
					String strUserNote = null;
					try {
						strUserNote = user.getStringProperty("CONTACT_NOTE");
					} catch (Exception e) {
					}
					
					// The header name is chosen in this order: contact note first, then nick, then
					// username.
					String headerName;
					if (!TextUtils.isEmpty(strUserNote)) {
						headerName = strUserNote;
					} else if (!TextUtils.isEmpty(user.getNick())) {
						headerName = user.getNick();
					} else {
						headerName = user.getUsername();
					}
					// A name starting with a digit, such as "8001", gets header "#". Otherwise the
					// pinyin first character is used, and anything whose lowercase form falls
					// outside a to z is also set to "#".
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

	/**
	 * Builds the dial popup once; the imgView click keeps the window in popupWindow and reuses it
	 * after that. It wires every key to btn_key_onClick and sets up the search-as-you-type
	 * watcher.
	 */
	private PopupWindow initPopupWindow() {
		View view = inflater.inflate(R.layout.popup_dail, null);

		int width = RelativeLayout.LayoutParams.MATCH_PARENT;
		int height = RelativeLayout.LayoutParams.WRAP_CONTENT;

		popupWindow = new PopupWindow(view, width, height);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		popupWindow.update();

		et = (EditText) view.findViewById(R.id.edit);

		view.findViewById(R.id.ibtn_key_0).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_1).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_2).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_3).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_4).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_5).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_6).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_7).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_8).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_9).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_l).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_r).setOnClickListener(btn_key_onClick);

		view.findViewById(R.id.ibtn_key_dail).setOnClickListener(btn_key_onClick);
		view.findViewById(R.id.ibtn_key_down).setOnClickListener(btn_key_onClick);
		View addview = view.findViewById(R.id.add_new_contact);
		addview.setOnClickListener(btn_key_onClick);
		View delView = view.findViewById(R.id.ibtn_key_del);
		delView.setOnClickListener(btn_key_onClick);
		// Long-pressing delete clears the whole input. Returning false leaves the event
		// unconsumed, so the normal click may still run afterwards, and it does nothing on empty
		// text.
		delView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				et.getText().clear();
				return false;
			}
		});
		allContactList = new ArrayList<DialModel>();
		contactList = new ArrayList<DialModel>();
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty input clears the matches and refreshes with true; any other text runs
				// search. Exceptions from either are swallowed, so a failed search leaves the list
				// as it was.
				if (TextUtils.isEmpty(s)) {
					try {
						contactList.clear();
						
						contactAdapter.refresh(contactList, true);
					} catch (Exception e) {
					}
				} else {
					try {
						search(s.toString());
					} catch (Exception e) {
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		return popupWindow;
	}

	/**
	 * Rebuilds the contact snapshot from every local user each time the popup opens. The name is
	 * the contact note, then the nick, then the username. The entry keyed "13900000000" and the
	 * current user are skipped.
	 */
	public void initData() {
		allContactList.clear();

		for (Map.Entry<String, EMUser> item : EMUserManager.getInstance().getAllUsers().entrySet()) {
			String userNote = null;
			try {
				userNote = item.getValue().getStringProperty("CONTACT_NOTE");
			} catch (Exception e) {
			}
			String strName;
			if (!TextUtils.isEmpty(userNote)) {
				strName = userNote;
			} else if (!TextUtils.isEmpty(item.getValue().getNick())) {
				strName = item.getValue().getNick();
			} else {
				strName = item.getValue().getUsername();
			}
			
			DialModel dialModel = new DialModel(strName, item.getValue().getMobile());
			if (!item.getKey().equals("13900000000") && !item.getKey().equals(EMUserManager.getInstance().getCurrentUserName())) {
				allContactList.add(dialModel);
			}
		}
	}

	/**
	 * Input starting with 0, 1 or + is matched as a substring of the phone number. Any other input
	 * maps each digit d to CommonUtils.STRS[d] and keeps other characters as they are, joined by
	 * "-", so "23" becomes STRS[2] + "-" + STRS[3]; that pattern is tested by
	 * CommonUtils.contains, with a number match as the fallback.
	 */
	public void search(String keyword) {
		contactList.clear();

		if (keyword.toString().startsWith("0") || keyword.toString().startsWith("1") || keyword.toString().startsWith("+")) {
			for (DialModel model : allContactList) {
				if (model.telnum.contains(keyword)) {
					// group is written onto the shared DialModel objects from allContactList, so
					// it keeps the last matching keyword until a later search overwrites it.
					model.group = keyword;
					contactList.add(model);
				}
			}
		} else {
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < keyword.length(); i++) {
				sb.append((keyword.charAt(i) <= '9' && keyword.charAt(i) >= '0') ? CommonUtils.STRS[keyword.charAt(i) - '0'] : keyword.charAt(i));
				if (i != keyword.length() - 1) {
					sb.append("-");
				}
			}

			for (DialModel model : allContactList) {
				if (CommonUtils.contains(sb.toString(), model, keyword)) {
					contactList.add(model);
				} else if (model.telnum.contains(keyword)) {
					model.group = keyword;
					contactList.add(model);
				}
			}
		}
		// Matches refresh with false, while the full and cleared lists in initPopupWindow and
		// onClickEvent use true.
		contactAdapter.refresh(contactList, false);
	}

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.leftButton:
			// Collects the checked rows by index, assuming that mChecked lines up with the
			// adapter's items.
			selectedCall.clear();
			for (int i = 0; i < adapter.mChecked.size(); i++) {
				if (adapter.mChecked.get(i)) {
					selectedCall.add(adapter.getItem(i));
				}
			}
			
			// An empty log and a log with nothing checked get different toasts.
			if (adapter.getCount() == 0 && selectedCall.size() == 0) {
				ToastUtil.showShort(getActivity(), R.string.call_log_empty);
			} else if (selectedCall.size() == 0) {
				ToastUtil.showShort(getActivity(), R.string.cannot_select_call_log);
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						for (CallRecordEntity record : selectedCall) {
							// Records are deleted by phone number, so every record for the same
							// OTHER_PHONE goes together.
							BusinessLinkDB.deleteCallRecordByTel(getActivity(), record.OTHER_PHONE);
							deleteHandler.sendEmptyMessage(0);
						}
					}
				}).start();
			}

			break;

		case R.id.rightButton:
			// Entering selection mode shows the delete button and hides the dial button, and turns
			// item taps off so that taps only check rows; the else branch undoes each of these
			// steps.
			if (isEditText) {
				isEditText = false;
				rightButton.setText("");
				rightButton.setBackgroundResource(R.drawable.common_bt_confirm);

				leftButton.setVisibility(View.VISIBLE);
				imgView.setVisibility(View.GONE);

				leftButton.setText(R.string.delete);
				listView.setOnItemClickListener(null);
				adapter.refreshData(isEditText);
			} else {
				isEditText = true;
				rightButton.setText("");
				rightButton.setBackgroundResource(R.drawable.common_bt_delete);

				leftButton.setVisibility(View.GONE);
				imgView.setVisibility(View.VISIBLE);

				leftButton.setText(R.string.delete);
				listView.setOnItemClickListener(onItemClick);
				adapter.refreshData(isEditText);
			}
			break;
		// While the popup is open this view is the list's empty view, so it appears when no
		// contact matches and saves the typed number as a new contact.
		case R.id.addcontact:
			String strTel = et.getText().toString().trim();
			if (CommonUtils.isMobileNO(strTel) == false) {
				ToastUtil.showShort(getActivity(),  R.string.input_correct_mobile_phone);
				return;
			}

            getActivity().startActivity(new Intent(getActivity(), NewContactActivity.class).putExtra("telphone", strTel));
			closePopupWindow();
			break;
		case R.id.imgView:
			if (popupWindow == null) {
				// Built on first use and reused afterwards, so et and the contact lists exist from
				// here on.
				popupWindow = initPopupWindow();
			}
			popupIsVisible = true;

			topBar.setVisibility(View.GONE);

			popupWindow.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);

			// A 325 dp bottom margin keeps the list above the dial pad, and closePopupWindow
			// resets it to 0.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			try {
				params.bottomMargin = CommonUtils.convertDipOrPx(getActivity(), 325);
			} catch (Exception e) {
				SMTLog.e("RecentCallsFragment", e.getMessage());
			}

			getView().findViewById(R.id.emptyView).setVisibility(View.GONE);
			// The empty view is swapped to the add-contact row, and the full contact list shows
			// before anything is typed.
			listView.setEmptyView(getView().findViewById(R.id.addcontact));
			listView.setAdapter(contactAdapter);
			initData();
			contactAdapter.refresh(allContactList, true);

			break;
		}
	}

	/**
	 * Expects initPopupWindow to have run, because et is dereferenced. Clearing et fires the
	 * watcher, which empties the match list, and popupIsVisible is reset before the call adapter
	 * and its empty view are restored.
	 */
	public void closePopupWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		et.setText("");
		popupIsVisible = false;

		topBar.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		try {
			params.bottomMargin = CommonUtils.convertDipOrPx(getActivity(), 0);
		} catch (Exception e) {
			SMTLog.e("RecentCallsFragment", e.getMessage());
		}
		
		listView.setAdapter(adapter);
		getView().findViewById(R.id.addcontact).setVisibility(View.GONE);
		listView.setEmptyView(getView().findViewById(R.id.emptyView));
		adapter.refreshData(isEditText);
	}

	/**
	 * Returns a fade-in from fully transparent to opaque lasting durationMillis milliseconds.
	 */
	public static AlphaAnimation getInAlphaAnimation(long durationMillis) {
		AlphaAnimation inAlphaAnimation = new AlphaAnimation(0, 1);
		inAlphaAnimation.setDuration(durationMillis);

		return inAlphaAnimation;
	}

	@Override
	public void callRecordChanged() {
		// Each change starts a fresh loader thread, and each run ends with a loadHandler message.
		new Thread(runnable).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Acts only when the delete button is visible, that is while selection mode is on, and then
	 * restores normal mode the same way the right button's second branch does.
	 */
	public void setHideComplete() {
		if (leftButton.getVisibility() == View.VISIBLE) {
			isEditText = true;
			rightButton.setBackgroundResource(R.drawable.common_bt_delete);
			rightButton.setText("");

			leftButton.setVisibility(View.GONE);
			imgView.setVisibility(View.VISIBLE);

			leftButton.setText(R.string.delete);
			listView.setOnItemClickListener(onItemClick);
			adapter.refreshData(isEditText);
		}
	}
}
