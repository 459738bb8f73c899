/*
 * Shows the members of one contact group as a sorted list with a sidebar. The group arrives as a
 * serialized "group" extra, and its member names are reloaded from BussinessLinekManager. Those
 * names are matched against the users EMUserManager knows, sorted with EMUser.compare, and shown
 * through a ContactAdapter. Tapping a member opens ContactDetailsActivity and addUser opens
 * PickContactActivity; onActivityResult rebuilds the list when either returns RESULT_OK. Leaving
 * by the back button or by system back returns the current group to the caller.
 */
package com.easemob.businesslink.activity;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.adapter.ContactAdapter;
import com.easemob.businesslink.entity.ContactByGroupEntity;
import com.easemob.businesslink.entity.ContactGroupEntity;
import com.easemob.businesslink.manager.BussinessLinekManager;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.businesslink.widget.Sidebar;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 群组联系人列表
 */
public class GroupUserListActivity extends BaseActivity {
	/**
	 * Request code for the member details screen; the other code handled here is
	 * GroupsActivity.REQUEST_CODE_ADD_USER (1), so the two results stay apart.
	 */
	private static final int REQUEST_CODE_CONTACT_DETAIL = 5;
	private TextView titleText;
	private ListView contactListView;
	private ContactAdapter contactAdapter;
	/** 联系人列表 **/
	private ArrayList<EMUser> contactList;
	private InputMethodManager inputMethodManager;
	private Sidebar sidebar;
	private ContactGroupEntity group;

	@Override
	protected void findViewById() {
		contactListView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		// Links the sidebar to the list view before setUpView attaches the adapter.
		sidebar.setListView(contactListView);
		titleText = (TextView) findViewById(R.id.tv_group_name);
		
	}

	@Override
	protected void setUpView() {

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// The group's contactList is replaced with the members stored for its groupId before the
		// list is built.
		group = (ContactGroupEntity) getIntent().getSerializableExtra("group");
		
		if (group != null) {
			// 获取群组联系人
			group.contactList = BussinessLinekManager.getUsersByGroupId(CTX, group.groupId);
		}
		titleText.setText(group.groupName);
		contactList = getContactList(group);
	
		// Members are ordered by EMUser.compare. The adapter is created only after sorting, so it
		// gets the final order.
		Collections.sort(contactList, new Comparator<EMUser>() {
			@Override
			public int compare(EMUser lhs, EMUser rhs) {
				return lhs.compare(rhs);
			}
		});
		contactAdapter = new ContactAdapter(this, R.layout.row_contact, contactList, sidebar);
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the details with "delete" false and the tapped member's user name; the
				// result comes back under REQUEST_CODE_CONTACT_DETAIL.
				startActivityForResult(new Intent(GroupUserListActivity.this, ContactDetailsActivity.class)
				.putExtra("delete", false).putExtra("userId", contactAdapter.getItem(position).getUsername()), REQUEST_CODE_CONTACT_DETAIL);
			}

		});
		contactListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the soft keyboard when the list is touched, if the window mode is not the
				// hidden state and a view has focus. Returning false lets the list still scroll
				// and handle item clicks.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
	}
	
	/**
	 * 获取群组联系人
	 * @param group 群组
	 * @return
	 */
	private ArrayList<EMUser> getContactList(ContactGroupEntity group){
		// Keeps only the names EMUserManager knows, skipping the user name 10000000000 and the
		// signed-in user. For example, names [a, b, me], where b is unknown and me is the current
		// user, yield just a's EMUser. The order follows group.contactList, and callers sort
		// afterwards. If the group has no member list, an empty list comes back rather than null.
		List<ContactByGroupEntity> usernameList = group.contactList;
		ArrayList<EMUser> contactList = new ArrayList<EMUser>();
		Map<String, EMUser> allusers = EMUserManager.getInstance().getAllUsers();
		if(usernameList != null){
			String currentUser = EMUserManager.getInstance().getCurrentUserName();
			for (ContactByGroupEntity entity : usernameList) {
				if (allusers.containsKey(entity.userName) && !entity.userName.equals("10000000000") && !entity.userName.equals(currentUser)) {
					contactList.add(allusers.get(entity.userName));
				}
			}
			return contactList;
		}else{
			return contactList;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(requestCode == GroupsActivity.REQUEST_CODE_ADD_USER){// 添加群成员
				// The picker returns the updated group, which replaces the held one and is saved
				// before the list is refreshed. If the save fails, only the failure toast is shown
				// and the list is left as it was.
				group = (ContactGroupEntity) data.getSerializableExtra("group");
				boolean isSucess = BussinessLinekManager.saveUsersByGroup(CTX, group);
				if(isSucess){
					List<EMUser> list = getContactList(group);
					// The same list object is cleared and refilled, and a new adapter is then set
					// over it.
					contactList.clear();
					contactList.addAll(list);
					Collections.sort(contactList, new Comparator<EMUser>() {
						@Override
						public int compare(EMUser lhs, EMUser rhs) {
							return lhs.compare(rhs);
						}
					});
					contactAdapter = new ContactAdapter(CTX, R.layout.row_contact, contactList, sidebar);
					contactListView.setAdapter(contactAdapter);
					contactAdapter.notifyDataSetChanged();
					ToastUtil.showShort(CTX, R.string.update_sucessful);
				}else{
					ToastUtil.showShort(CTX, R.string.update_failed);
				}
			}else if(requestCode == REQUEST_CODE_CONTACT_DETAIL){
				// After the details screen, members are reloaded from storage for the groupId, and
				// the list is rebuilt with a new sorted list and adapter.
				if (group != null) {
					// 获取群组联系人
					group.contactList = BussinessLinekManager.getUsersByGroupId(CTX, group.groupId);
				}
				contactList = getContactList(group);
				Collections.sort(contactList, new Comparator<EMUser>() {
					@Override
					public int compare(EMUser lhs, EMUser rhs) {
						return lhs.compare(rhs);
					}
				});
				contactAdapter = new ContactAdapter(this, R.layout.row_contact, contactList, sidebar);
				contactListView.setAdapter(contactAdapter);
				contactAdapter.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * 添加群成员
	 * @param view
	 */
	public void addUser(View view){
		startActivityForResult(
				new Intent(this, PickContactActivity.class)
				.putExtra("group", group),
				GroupsActivity.REQUEST_CODE_ADD_USER);
	}

	/**
	 * 返回
	 * @param view
	 */
	public void back(View view) {
		// Hands back the held group, including any members reloaded on this screen, so the caller
		// sees the latest state.
		setResult(RESULT_OK, new Intent().putExtra("group", group));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// System back takes the same path, so the caller always receives RESULT_OK with the group.
		back(null);
	}
	
	@Override
	protected void onClickEvent(View v) {
		
	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_group_userlist;
	}
}
