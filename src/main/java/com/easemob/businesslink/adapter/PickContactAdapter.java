/*
 * Adds a checkbox to each contact row for choosing group members, keyed by username in an
 * insertion-ordered set. The set is seeded with the existing members, so getCheckedUser returns
 * them even when they are not in the displayed list. getView re-syncs each recycled row from the
 * set.
 */
package com.easemob.businesslink.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.easemob.businesslink.R;
import com.easemob.businesslink.entity.ContactByGroupEntity;
import com.easemob.businesslink.widget.Sidebar;
import com.easemob.user.EMUser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择群组成员：联系人列表每行带一个勾选框，群组现有的成员先勾上
 */
public class PickContactAdapter extends ContactAdapter {

	/** 勾选的用户名 */
	private Set<String> checkedUsers = new LinkedHashSet<String>();

	/**
	 * @param preChecked 群组现有的成员，可为null
	 */
	public PickContactAdapter(Context context, int resource, List<EMUser> objects,
			ArrayList<ContactByGroupEntity> preChecked, Sidebar sidebar) {
		super(context, resource, objects, sidebar);
		if (preChecked != null) {
			for (ContactByGroupEntity entity : preChecked) {
				// Duplicate usernames collapse into one set entry.
				checkedUsers.add(entity.userName);
			}
		}
	}

	/**
	 * 勾选的用户名，包括列表中不显示的现有成员
	 */
	public List<String> getCheckedUser() {
		// Returns a new list in insertion order: the remaining pre-checked members first, then
		// users ticked later.
		return new ArrayList<String>(checkedUsers);
	}

	@Override
	protected ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final String username = getItem(position).getUsername();
		// 行被复用，先去掉旧的监听再设置勾选状态
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(checkedUsers.contains(username));
		holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Set add and remove do nothing for a name already present or absent, so
					// repeated toggles stay consistent.
					checkedUsers.add(username);
				} else {
					checkedUsers.remove(username);
				}
			}
		});
		return convertView;
	}

	public static class ViewHolder extends ContactAdapter.ViewHolder {
		public CheckBox checkBox;
	}
}
