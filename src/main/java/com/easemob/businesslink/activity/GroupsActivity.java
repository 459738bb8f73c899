/*
 * Lists contact groups from BussinessLinekManager and creates, renames and deletes them through
 * AlertDialog screens and request codes. A new group starts with a name dialog. After the name
 * passes validation, PickContactActivity opens with a fresh ContactGroupEntity. Only when the
 * picker returns is the group saved, appended and the list sorted newest first. The long-press
 * menu opens the same dialog for rename or delete and passes the row position through the intent,
 * so the result handler can find the entry again. Changes to groupList are followed by
 * notifyDataSetChanged on the adapter built from it.
 */
package com.easemob.businesslink.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import com.easemob.businesslink.R;
import com.easemob.businesslink.adapter.ContactGroupAdapter;
import com.easemob.businesslink.entity.ContactGroupEntity;
import com.easemob.businesslink.manager.BussinessLinekManager;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.businesslink.widget.ExpandedListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupsActivity extends BaseActivity{

	private static final int REQUEST_CODE_NEW_GROUP = 0;
	
	/**
	 * Public so GroupUserListActivity can start PickContactActivity with the same code; both
	 * activities handle its result by saving the group's members.
	 */
	public static final int REQUEST_CODE_ADD_USER = 1;
	
	private static final int REQUEST_CODE_LOOK_USERS = 2;
	
	/**
	 * Rename and delete both open AlertDialog; these two codes are what keeps their results apart.
	 */
	public static final int REQUEST_CODE_MODIFY_GROUP_NAME = 3;
	
	public static final int REQUEST_CODE_MODIFY_DELETE_GROUP = 4;
	
	/**
	 * Shares the value 5 with GroupUserListActivity's details request code, but each activity only
	 * reads results for requests it started itself.
	 */
	public static final int REQUEST_CODE_NEW_GROUP_NAME = 5;
	
	private ExpandedListView listView;
	
	private List<ContactGroupEntity> groupList;
	
	private ContactGroupAdapter adapter;
	
	private Button okBtn;
	
	private Button btnAdd;
	
	private InputMethodManager inputMethodManager;

	
	
	@Override
	protected void findViewById() {
		listView = (ExpandedListView) findViewById(R.id.list);
		okBtn = (Button) findViewById(R.id.btn_ok);
		btnAdd = (Button) findViewById(R.id.btn_add);
	}

	@Override
	protected void setUpView() {
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard hidden when the window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		groupList = BussinessLinekManager.getGroupList(CTX);
		adapter = new ContactGroupAdapter(GroupsActivity.this, groupList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ContactGroupEntity group = (ContactGroupEntity) parent.getItemAtPosition(position);
				// Opens the member list of the tapped group under REQUEST_CODE_LOOK_USERS.
				startActivityForResult(new Intent(GroupsActivity.this, GroupUserListActivity.class)
				.putExtra("group", group), REQUEST_CODE_LOOK_USERS);
			}

			
		});
		okBtn.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		// 注册上下文菜单
		registerForContextMenu(listView);
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.menu_group, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// position is the adapter index of the long-pressed row. It is sent to the dialog, and the
		// result handler reads it back from the returned data, so the dialog's result must carry
		// "position".
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;
		ContactGroupEntity entity = (ContactGroupEntity) adapter.getItem(position);
		boolean result = true;
		if(item.getItemId() == R.id.modify_group_name){
			Intent intent = new Intent();
			intent.setClass(CTX, AlertDialog.class);
			intent.putExtra("cancel", true);
			intent.putExtra("editTextShow", true);
			intent.putExtra("position", position);
			// The current group name is shown as the hint of the edit field.
			intent.putExtra("hint", entity.groupName);
			startActivityForResult(intent, REQUEST_CODE_MODIFY_GROUP_NAME);
		} else if(item.getItemId() == R.id.delete_group){
			Intent intent = new Intent();
			intent.setClass(CTX, AlertDialog.class);
			intent.putExtra("position", position);
			intent.putExtra("msg", getString(R.string.delete_group));
			intent.putExtra("cancel", true);
			startActivityForResult(intent, REQUEST_CODE_MODIFY_DELETE_GROUP);
		}
		else{
			// Menu items other than rename and delete fall back to the default handling.
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		
		case R.id.btn_add:
			// Creating a group starts with an editable name dialog; its result arrives under
			// REQUEST_CODE_NEW_GROUP_NAME.
			Intent intent = new Intent();
			intent.setClass(CTX, AlertDialog.class);
			intent.putExtra("msg", getString(R.string.new_create_group));
			intent.putExtra("editTextShow", true);
			intent.putExtra("cancel", true);
			startActivityForResult(intent, REQUEST_CODE_NEW_GROUP_NAME);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 群组列表按创建时间排序
	 * @param resultList List<ContactGroupEntity>
	 * @title sortGrouListByTime
	 */
	private static void sortGrouListByTime(List<ContactGroupEntity> resultList){
		// Sorts newest first by createTime parsed as a long; a null or unparsable time counts as
		// 0. For example, "200" against "100" gives -1, so the 200 group comes first, and "abc"
		// becomes 0 and sorts after both. Equal times return 0, and Collections.sort is stable, so
		// ties keep their previous order.
		Collections.sort(resultList,new Comparator<ContactGroupEntity>() {
			public int compare(ContactGroupEntity group1,
					ContactGroupEntity group2) {
				int result = 0;
				long time1 = 0l;
				long time2 = 0l;
				try {
					time1 = Long.parseLong(group1.createTime);
				} catch (Exception e) {
				}
				try {
					time2 = Long.parseLong(group2.createTime);
				} catch (Exception e) {
				}
				if(time1 == time2){
					
				}else if(time1 > time2){
					result = -1;
				}else if(time1 < time2){
					result = 1;
				}
				return result;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			
			if(requestCode == REQUEST_CODE_NEW_GROUP_NAME){// 填写完群组名
				// A name must be non-empty after trimming, at most 10 characters long and not
				// already in use. For example, "  Sales  " trims to "Sales" (5 characters) and
				// passes the length check, while an 11-character name gets the length toast.
				String edittext = data.getStringExtra("edittext");
				if(edittext != null){
					edittext = edittext.trim();
				}
				if(!TextUtils.isEmpty(edittext)){
					if(edittext.length() > 10){
						ToastUtil.showShort(CTX, R.string.tip_group_name_max_length);
					}else{
						boolean isExist = BussinessLinekManager.queryGropNameIsExist(CTX, edittext.trim());
						if(isExist){// 群名已存在
							ToastUtil.showShort(CTX, R.string.group_name_already_exists);
						}else{
							// The group is only built here; it is saved when the contact picker
							// returns under REQUEST_CODE_NEW_GROUP. If the picker does not return
							// RESULT_OK, nothing is stored.
							ContactGroupEntity group = new ContactGroupEntity();
							group.groupId = CommonUtils.getUniqueID();
							group.groupName = edittext.trim();
							group.createTime = CommonUtils.getCurrentTime();
							startActivityForResult(new Intent(this, PickContactActivity.class)
									.putExtra("group", group),
								REQUEST_CODE_NEW_GROUP);
						}
					}
				}else{
					ToastUtil.showShort(CTX, R.string.tip_group_name_not_null);
				}
			}else if(requestCode == REQUEST_CODE_NEW_GROUP) {// 创建群组
				// The picker returns the group with its chosen members. A successful save appends
				// it and re-sorts the whole list by createTime.
				ContactGroupEntity group = (ContactGroupEntity) data.getSerializableExtra("group");
				boolean isSucess = BussinessLinekManager.saveGroup(CTX, group);
				if(isSucess){
					groupList.add(group);
					ToastUtil.showShort(CTX, R.string.new_successful);
					sortGrouListByTime(groupList);
				}else{
					ToastUtil.showShort(CTX, R.string.new_faliled);
				}
				// The adapter is notified on failure as well; the list is unchanged in that case.
				adapter.notifyDataSetChanged();
			}else if(requestCode == REQUEST_CODE_MODIFY_GROUP_NAME){// 修改群组名
				// Renaming trims the input and applies the same length limit as creation. An empty
				// name gets a toast, while a name that is too long opens an AlertDialog with a
				// message.
				String edittext = data.getStringExtra("edittext");
				if(edittext != null){
					edittext = edittext.trim();
				}
				if(TextUtils.isEmpty(edittext)){
					ToastUtil.showShort(CTX, R.string.name_cannot_be_empty);
				}else if(edittext.length() > 10){
					startActivity(new Intent(CTX, AlertDialog.class)
						.putExtra("msg", "修改失败,群组名称应小于10个字符！"));
				}else{
					int position = data.getIntExtra("position", -1);
					ContactGroupEntity entity = (ContactGroupEntity) adapter.getItem(position);
					ContactGroupEntity otherEntty = BussinessLinekManager.queryGroupIdByGroupName(CTX, edittext);
					// A name already held by another group is rejected. If the only group holding
					// it is this one, renaming to the same name goes through.
					if(otherEntty != null && !otherEntty.groupId.equals(entity.groupId)){// 群名已存在
						ToastUtil.showShort(CTX, R.string.group_name_already_exists);
					}else{
						// The name is changed on the entity before updateGroup. If the update
						// fails it is set back to oldName, so the list keeps showing the stored
						// name.
						String oldName = entity.groupName;
						entity.groupName = edittext;
						boolean isSuccess = BussinessLinekManager.updateGroup(CTX, entity);
						if(isSuccess){
							// Writes the entity back at the index it was read from in the adapter.
							groupList.set(position, entity);
							adapter.notifyDataSetChanged();
							ToastUtil.showShort(CTX, R.string.modify_sucess);
						}else{
							entity.groupName = oldName;
							ToastUtil.showShort(CTX, R.string.modify_error);
						}
					}
				}
			}else if(requestCode == REQUEST_CODE_MODIFY_DELETE_GROUP){
				// Deleting uses the echoed position to find the entity. After a successful delete
				// in storage, the same index is removed from groupList.
				int position = data.getIntExtra("position", -1);
				ContactGroupEntity entity = (ContactGroupEntity) adapter.getItem(position);
				boolean isSuccess = BussinessLinekManager.deleteGroup(CTX, entity.groupId);
				if(isSuccess){
					groupList.remove(position);
					adapter.notifyDataSetChanged();
					ToastUtil.showShort(CTX, R.string.delete_sucessful);
				}else{
					ToastUtil.showShort(CTX, R.string.delete_faliled);
				}
			}else if(requestCode == REQUEST_CODE_ADD_USER){// 添加群成员
				// The members are saved the same way as in GroupUserListActivity, but nothing in
				// this list is refreshed.
				ContactGroupEntity group = (ContactGroupEntity) data.getSerializableExtra("group");
				boolean isSucess = BussinessLinekManager.saveUsersByGroup(CTX, group);
				if(isSucess){
					ToastUtil.showShort(CTX, R.string.update_sucessful);
				}else{
					ToastUtil.showShort(CTX, R.string.update_failed);
				}
			}
		}
	}
	
	/**
	 * 关闭软键盘
	 */
	private void hideKeyboard() {
		// Hiding needs the focused view's window token, so it only happens when a view has focus
		// and the window mode is not the hidden state.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * 关闭该窗口
	 * @param view
	 */
	public void back(View view){
		// Closes without setting a result.
		finish();
	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_user_groups;
	}
}
