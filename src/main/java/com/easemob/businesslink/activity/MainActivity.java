/*
 * Hosts the four main tabs as fragments that are all added once and then shown or hidden, so each
 * keeps its state while another tab is visible. currentTabIndex ties the tab buttons, the fragment
 * array and the receiver together. The receiver refreshes the chat list only while the chat tab is
 * shown, and showTab closes the call log's popup before leaving tab 0. Chat broadcasts and
 * onResume keep the unread count current. The launch intent may start VoIP registration or force a
 * logout on account conflict.
 */
package com.easemob.businesslink.activity;

import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.almefen.voip.CCPHelper;
import com.easemob.businesslink.R;
import com.easemob.businesslink.fragment.ChatHistoryFragment;
import com.easemob.businesslink.fragment.ContactListFragment;
import com.easemob.businesslink.fragment.RecentCallsFragment;
import com.easemob.businesslink.fragment.SettingFragment;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;

/**
 * 主界面：通话记录、通讯录、会话、设置四个页签
 * extras: loggedin（登录后进入，注册VoIP），conflict（帐号在别处登录）
 */
public class MainActivity extends BaseActivity implements CCPHelper.RegistCallBack {
	private static final String TAG = "MainActivity";
	/**
	 * Both arrays follow the order of the fragments array, so a tab's index in either one is its
	 * fragment index.
	 */
	private static final int[] TAB_CONTAINERS = { R.id.btn_container_recent_calls, R.id.btn_container_address_list,
			R.id.btn_container_conversation, R.id.btn_container_setting };
	private static final int[] TAB_BUTTONS = { R.id.btn_recent_calls, R.id.btn_address_list, R.id.btn_conversation,
			R.id.btn_setting };

	private RecentCallsFragment recentCallsFragment;
	private ChatHistoryFragment chatHistoryFragment;
	private Fragment[] fragments;
	private View[] tabs = new View[TAB_BUTTONS.length];
	private TextView unreadLabel;
	private int currentTabIndex;
	/** 新消息和已读回执：刷新会话列表和未读数 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnreadLabel();
			// Index 2 is the chat history fragment in the fragments array, so hidden tabs are not
			// refreshed here.
			if (currentTabIndex == 2) {
				chatHistoryFragment.refresh();
			}
		}
	};

	@Override
	protected int getContentViewID() {
		return R.layout.activity_main;
	}

	@Override
	protected void findViewById() {
		for (int i = 0; i < TAB_BUTTONS.length; i++) {
			tabs[i] = findViewById(TAB_BUTTONS[i]);
		}
		unreadLabel = (TextView) findViewById(R.id.unread_msg_number);
	}

	@Override
	protected void setUpView() {
		for (int id : TAB_CONTAINERS) {
			findViewById(id).setOnClickListener(this);
		}
		recentCallsFragment = new RecentCallsFragment();
		chatHistoryFragment = new ChatHistoryFragment();
		fragments = new Fragment[] { recentCallsFragment, new ContactListFragment(), chatHistoryFragment,
				new SettingFragment() };
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Every fragment is added in one transaction and all but the current one are hidden, so
		// switching tabs never recreates a fragment.
		for (int i = 0; i < fragments.length; i++) {
			ft.add(R.id.fragment_container, fragments[i]);
			if (i != currentTabIndex) {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();
		tabs[currentTabIndex].setSelected(true);

		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.addAction(EMChatManager.getInstance().getAckMessageBroadcastAction());
		// Unregistered in onDestroy, so these two steps must stay paired.
		registerReceiver(chatReceiver, filter);
		if (getIntent().getBooleanExtra("loggedin", false)) {
			registerVoip();
		}
		if (getIntent().getBooleanExtra("conflict", false)) {
			showConflictDialog();
		}
	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected void onClickEvent(View v) {
		for (int i = 0; i < TAB_CONTAINERS.length; i++) {
			if (v.getId() == TAB_CONTAINERS[i]) {
				showTab(i);
			}
		}
	}

	private void showTab(int index) {
		// Clicking the tab that is already selected does nothing, so the fragments are not shown
		// again.
		if (index == currentTabIndex) {
			return;
		}
		// Leaving the call log tab closes its popup first so the popup does not stay over the next
		// tab.
		if (currentTabIndex == 0) {
			if (recentCallsFragment.popupIsVisible) {
				recentCallsFragment.closePopupWindow();
			}
			recentCallsFragment.setHideComplete();
		}
		getSupportFragmentManager().beginTransaction().hide(fragments[currentTabIndex]).show(fragments[index])
				.commit();
		tabs[currentTabIndex].setSelected(false);
		tabs[index].setSelected(true);
		currentTabIndex = index;
	}

	/** 把当前用户的VoIP帐号写到设置里，再注册VoIP */
	private void registerVoip() {
		PreferenceUtils prefs = PreferenceUtils.getInstance(this);
		String me = EMUserManager.getInstance().getCurrentUserName();
		EMUser user = EMUserManager.getInstance().getUserByName(me);
		// Falls back to the login name when the user is unknown locally or has no voipAccount
		// property. The password and sub-account fields are written only when the user record
		// exists; otherwise they are left untouched.
		String voipAccount = user == null ? null : user.getStringProperty("voipAccount", null);
		prefs.setVoipAccount(TextUtils.isEmpty(voipAccount) ? me : voipAccount);
		if (user != null) {
			prefs.setVoipPwd(user.getStringProperty("voipPwd", ""));
			prefs.setSubVoipAccount(user.getStringProperty("subVoipAccount", ""));
			prefs.setSubVoipPwd(user.getStringProperty("subVoipPwd", ""));
		}
		// The result is reported through onRegistResult, which only logs it.
		CCPHelper.getInstance().registerCCP(this);
	}

	@Override
	public void onRegistResult(int state, String errorString) {
		SMTLog.d(TAG, "VoIP regist result " + state + ": " + errorString);
	}

	/** 会话页签上的未读消息数 */
	public void updateUnreadLabel() {
		int count = 0;
		// Sums unread counts over every participant that has stored messages. A total of zero
		// hides the label but keeps its space, because it uses INVISIBLE rather than GONE.
		for (String username : EMChatDB.getInstance().findAllParticipantsWithMsg()) {
			count += EMChatManager.getInstance().getConversation(username).getUnreadMsgCount();
		}
		if (count > 0) {
			unreadLabel.setText(String.valueOf(count));
			unreadLabel.setVisibility(View.VISIBLE);
		} else {
			unreadLabel.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUnreadLabel();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(chatReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("conflict", false)) {
			showConflictDialog();
		}
	}

	/** 帐号在别处登录：退出后回到登录界面 */
	private void showConflictDialog() {
		// Logs out before the dialog shows. The dialog cannot be cancelled, so the only way on is
		// OK, which opens login and closes this screen.
		mApplication.logout();
		new Builder(this).setTitle(R.string.connect_conflict).setMessage(R.string.connect_conflict2)
				.setCancelable(false).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						startActivity(new Intent(MainActivity.this, LoginActivity.class));
						finish();
					}
				}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the call log tab, Back only closes its popup if one is open.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentTabIndex == 0 && recentCallsFragment.popupIsVisible) {
			recentCallsFragment.closePopupWindow();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Otherwise Back sends the task to the background instead of finishing, so the tabs
			// survive.
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
