/*
 * Adds a checkbox to each contact row. It reuses ContactAdapter's binding, then overwrites the
 * signature line with the mobile number. Checked state lives in checkedUsers, keyed by mobile
 * number, and is reapplied to each recycled row, so two contacts with the same number share one
 * entry.
 */
package com.easemob.businesslink.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.easemob.businesslink.R;
import com.easemob.businesslink.widget.Sidebar;
import com.easemob.user.EMUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从手机通讯录导入：每行显示名称和号码，带一个勾选框
 */
public class PhoneContactAdapter extends ContactAdapter {

	/** 勾选的联系人，以号码为键 */
	private Map<String, EMUser> checkedUsers = new LinkedHashMap<String, EMUser>();

	public PhoneContactAdapter(Context context, int resource, List<EMUser> objects, Sidebar sidebar) {
		super(context, resource, objects, sidebar);
	}

	/**
	 * 勾选的联系人，以号码为键；返回的是副本
	 */
	public Map<String, EMUser> getCheckedUsers() {
		return new LinkedHashMap<String, EMUser>(checkedUsers);
	}

	@Override
	protected ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		// The row layout must contain R.id.checkbox; ContactAdapter fills the other holder fields
		// after this returns.
		holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final EMUser user = getItem(position);
		// 手机联系人没有签名，这一行显示号码
		holder.signature.setVisibility(View.VISIBLE);
		holder.signature.setText(user.getMobile());
		// The old listener is removed before setChecked, so restoring the saved state on a
		// recycled row does not fire the previous row's listener. Otherwise that listener would
		// add or remove the wrong contact.
		holder.checkbox.setOnCheckedChangeListener(null);
		holder.checkbox.setChecked(checkedUsers.containsKey(user.getMobile()));
		holder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkedUsers.put(user.getMobile(), user);
				} else {
					checkedUsers.remove(user.getMobile());
				}
			}
		});
		return convertView;
	}

	public static class ViewHolder extends ContactAdapter.ViewHolder {
		public CheckBox checkbox;
	}
}
