/*
 * Conversation list fragment. It builds the list of users whose conversations hold messages,
 * sorted by last message time, and opens chats, first passing a passcode or card check depending
 * on the stored device type. Tapping a row saves it in the user field, and when a check activity
 * returns OK, onActivityResult opens ChatActivity for that user. Long-press menu actions go
 * through ConfirmDialog and are applied when it returns OK. The list is rebuilt with a new adapter
 * on resume and whenever the fragment becomes visible.
 */
package com.easemob.businesslink.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.ChatActivity;
import com.easemob.businesslink.activity.ConfirmDialog;
import com.easemob.businesslink.activity.InitiateChatActivity;
import com.easemob.businesslink.activity.MainActivity;
import com.easemob.businesslink.activity.PasscodeUnlockActivity;
import com.easemob.businesslink.activity.SwipeCardCheckActivity;
import com.easemob.businesslink.adapter.ChatHistoryAdapter;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 会话
 * 
 */
public class ChatHistoryFragment extends BaseFragment {
	/**
	 * These request codes tell onActivityResult which of the four started activities is returning.
	 */
	public static final int REQUEST_CODE_CHAT = 2;
	private static final  int REQUEST_CODE_DELETE = 3;
	private static final int REQUEST_CODE_DELETE_ALL = 4;
	public static final int REQUEST_CODE_SWIPE_CARD = 5;
	// 设备类型
	private static final String USER_TYPE_PERSONAL = "1";
	private static final int USER_TYPE_SWIPE_CARDS = 2;
	private static final int USER_TYPE_NFC = 5;
	// 不需要密码验证的会话
	private static final String FEEDBACK_PHONENUM = "10000000000";
	private ChatHistoryAdapter adapter;
	private InputMethodManager inputMethodManager;
	private ListView listView;
	private EditText query;
	private ImageButton clearSearch;
	private List<EMUser> userList;

	public RelativeLayout errorItem;
	public TextView errorText;
	/**
	 * The row tapped last; onActivityResult reads it to open the chat once a check succeeds.
	 */
	private EMUser user = null;
	
	@Override
	protected View setViewLayout() {
		return inflater.inflate(R.layout.fragment_conversation, container, false);
	}

	@Override
	protected void findViewById() {
		errorItem = (RelativeLayout) getView().findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		
	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	protected void setUpView() {
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The first list is read from the chat database on the main thread.
		userList = loadUsersWithRecentChat(getActivity());
		listView = (ListView) getView().findViewById(R.id.list);
		adapter = new ChatHistoryAdapter(getActivity(), R.layout.row_chat_history, userList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept in a field because, on the check paths, the chat is opened later from
				// onActivityResult.
				user = adapter.getItem(position);
				//NFC支持鉴权
				if(PreferenceUtils.getInstance(getActivity()).getDeviceType() == Integer.valueOf(USER_TYPE_PERSONAL) || PreferenceUtils.getInstance(getActivity()).getDeviceType() == USER_TYPE_NFC){
					if (DefaultAppLock.getInstance(mApplication).isPasswordLocked()) {
						//不打开密码验证
						if(!user.getUsername().equals(FEEDBACK_PHONENUM)){
							Intent intent = new Intent(getActivity(), PasscodeUnlockActivity.class);
							intent.putExtra(PasscodeUnlockActivity.INTENT_MODE, PasscodeUnlockActivity.GESTURE_MODE_VERIFY);
							intent.putExtra("back", true);
							// The chat is not opened here; onActivityResult opens it when
							// REQUEST_CODE_CHAT returns RESULT_OK.
							startActivityForResult(intent, REQUEST_CODE_CHAT);
						}else{
							startActivity(new Intent(getActivity(), ChatActivity.class)
							.putExtra("userId", user.getUsername()));
						}
					} else {
						startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("userId",
								user.getUsername()));
					}
				}else if(PreferenceUtils.getInstance(getActivity()).getDeviceType() == USER_TYPE_SWIPE_CARDS){
					//刷卡支持签到
					Intent nfcintent = new Intent(getActivity(), SwipeCardCheckActivity.class);
					startActivityForResult(nfcintent, REQUEST_CODE_SWIPE_CARD);
				}
			}
		});

		//点击列表时隐藏软键盘
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard on any touch of the list unless the window keeps it hidden.
				// Returning false lets the list still handle the scroll or click.
				if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getActivity().getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});

		query = (EditText) getView().findViewById(R.id.query);
		clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
		query.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering is delegated to the adapter's Filter, which Android runs
				// asynchronously.
				adapter.getContactFilter().filter(s);
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires onTextChanged, which resets the filter and hides this
				// button.
				query.getText().clear();
			}
		});
		//注册上下文菜单
		registerForContextMenu(listView);
		getView().findViewById(R.id.iv_initiate_chat).setOnClickListener(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.delete_message, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_message) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ConfirmDialog.class);
			intent.putExtra("isSingleMsg", true);
			// Only the row position is sent. onActivityResult reads it back from the result
			// intent, so ConfirmDialog must return it there.
			intent.putExtra("position", ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
			startActivityForResult(intent,REQUEST_CODE_DELETE);
		} else if (item.getItemId() == R.id.clear_message) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ConfirmDialog.class);
			intent.putExtra("clear", true);
			startActivityForResult(intent,REQUEST_CODE_DELETE_ALL);
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Collects one user for each participant whose conversation holds at least one message, then
	 * sorts them by last message time.
	 */
	public static List<EMUser> loadUsersWithRecentChat(Context context) {
		List<EMUser> resultList = new ArrayList<EMUser>();

		List<String> userNames = EMChatDB.getInstance().findAllParticipantsWithMsg();
		for (String username : userNames) {
			EMConversation conversation = EMChatManager.getInstance().getConversation(username);
			// 判断是否有最近聊天记录
			if (conversation.getMsgCount() > 0) {
				EMUser user = EMUserManager.getInstance().getUserByName(username);
				if (user != null) {
					resultList.add(user);
					
				} else {
					// A participant unknown to the user manager still appears, as a bare EMUser
					// built from the name.
					user = new EMUser(username);
					resultList.add(user);
				}
			}
		}
		System.err.println("todo: supprot group");
		System.err.println("sdk2.0 todo: check system user");
		// 排序
		sortUserByLastChatTime(resultList);
		System.err.println("load user with recent chat returned users:" + resultList.size());
		return resultList;
	}

	/**
	 * Sorts newest first. If user1's last message is at 100 and user2's at 200, compare returns 1,
	 * so user2 comes first. Each comparison looks up both conversations again from EMChatManager.
	 */
	private static void sortUserByLastChatTime(List<EMUser> resultList) {
		Collections.sort(resultList, new Comparator<EMUser>() {

			@Override
			public int compare(EMUser user1, EMUser user2) {
				EMConversation c1 = EMChatManager.getInstance().getConversation(user1.getUsername());
				EMConversation c2 = EMChatManager.getInstance().getConversation(user2.getUsername());
				
				if (c2.getMsgCount() == 0 && c1.getMsgCount() == 0) {
					return 0;
				}
				// A conversation with no messages sorts before one with messages.
				if (c2.getMsgCount() == 0 && c1.getMsgCount() > 0) {
					return 1;
				}
				if (c2.getMsgCount() > 0 && c1.getMsgCount() == 0) {
					return -1;
				}
				
				EMMessage c2LastMsg = c2.getLastMessage();
				EMMessage c1LastMsg = c1.getLastMessage();
				if (c2LastMsg.getMsgTime() != c1LastMsg.getMsgTime()) {
					if (c2LastMsg.getMsgTime() > c1LastMsg.getMsgTime()) {
						return 1;
					}
					return -1;
				}
				return 0;
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Showing the fragment again rebuilds the list, so it includes messages that arrived
			// while it was hidden.
			refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EMChatManager.getInstance().activityResumed();
		refresh();
	}

	public void refresh() {
		if (getActivity() != null) {
			// A new adapter replaces the old one, so the delete handlers and the search box then
			// work on this list.
			adapter = new ChatHistoryAdapter(getActivity(), R.layout.row_chat_history ,loadUsersWithRecentChat(getActivity()));
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.iv_initiate_chat:
			startActivity(new Intent(getActivity(), InitiateChatActivity.class));
            break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUEST_CODE_DELETE){
				// The row is found by the position ConfirmDialog returned. The conversation is
				// deleted from storage and the row from the adapter's list, so no reload is
				// needed.
				EMUser user = adapter.getItem(intent.getIntExtra("position", -1));
				EMChatManager.getInstance().deleteConversation(user.getUsername());
				adapter.users.remove(user);
				adapter.notifyDataSetChanged();
				((MainActivity)getActivity()).updateUnreadLabel();
			}else if(requestCode == REQUEST_CODE_DELETE_ALL){
				// Removes every conversation from storage and empties the adapter's list so the
				// screen matches.
				EMChatManager.getInstance().deleteAllConversation();
				adapter.users.clear();
				adapter.notifyDataSetChanged();
				((MainActivity)getActivity()).updateUnreadLabel();
			}else if (requestCode == REQUEST_CODE_CHAT) {
				// 调整为鉴权成功在进入聊天页面
				if(user != null){
					// Opens the chat for the row tapped before the passcode check.
					startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("userId",user.getUsername()));
				}
			}else if(requestCode == REQUEST_CODE_SWIPE_CARD){
				//这里进行刷卡鉴权：首先根据";"截取string,然后判断卡内用户名和当前用户名是否相同，判断是否可以进入聊天
				String content = intent.getStringExtra("content");
				// Example: for the content "u1;x", the chat opens only if the current user is u1.
				// Content with no ';' is compared as a whole, and a mismatch shows a toast and
				// opens nothing.
				String[] strs = content.split(";");
				if(!strs[0].equals(EMUserManager.getInstance().getCurrentUserName())){
					Toast.makeText(getActivity(), R.string.nfc_user_different, Toast.LENGTH_SHORT).show();
				}else{
					if(user != null){
						startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("userId",user.getUsername()));
					}
				}
			}
		}
	}

}
