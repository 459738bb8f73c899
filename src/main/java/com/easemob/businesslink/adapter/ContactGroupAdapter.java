/*
 * Adapts the caller's group list to rows from row_group, showing each entry's groupName.
 */
package com.easemob.businesslink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.entity.ContactGroupEntity;

import java.util.List;

/**
 * 群组列表：每行显示群组名称。直接使用调用方的列表，列表改动后调用notifyDataSetChanged即可
 */
public class ContactGroupAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ContactGroupEntity> groupList;

	public ContactGroupAdapter(Context context, List<ContactGroupEntity> groupList) {
		inflater = LayoutInflater.from(context);
		this.groupList = groupList;
	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are plain positions, so they change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_group, parent, false);
			// The row's tag holds its name TextView directly instead of a holder object, so a
			// recycled row is updated with one getTag call and no further lookup.
			convertView.setTag(convertView.findViewById(R.id.name));
		}
		((TextView) convertView.getTag()).setText(groupList.get(position).groupName);
		return convertView;
	}
}
