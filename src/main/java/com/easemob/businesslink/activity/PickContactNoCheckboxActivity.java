/*
 * Lists the known users, leaving out the current user and the fixed key "10000000000", and sorts
 * them with EMUser.compare. When the intent extra "auth" is true, only users flagged
 * CONTACT_ISIDENTIFIED are shown. Tapping a row returns that user's username to the caller as a
 * RESULT_OK result and closes the screen.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.adapter.ContactAdapter;
import com.easemob.businesslink.widget.Sidebar;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PickContactNoCheckboxActivity extends BaseActivity {
	private ListView listView;
	private Sidebar sidebar;
	protected ContactAdapter contactAdapter;
	private boolean auth;

	@Override
	protected void findViewById() {
		listView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		// The sidebar is bound to the list before any adapter exists; the ContactAdapter set in
		// setUpView also receives the sidebar.
		sidebar.setListView(listView);
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_pick_contact_no_checkbox;
	}

	@Override
	protected void onClickEvent(View view) {

	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected void setUpView() {
		auth = getIntent().getBooleanExtra("auth", false);

		List<EMUser> contactList = new ArrayList<EMUser>();
		Map<String, EMUser> libContactMap = EMUserManager.getInstance().getAllUsers();
		List<EMUser> libContactList = new ArrayList<EMUser>();
		for (Map.Entry<String, EMUser> item : libContactMap.entrySet()) {
			EMUser mmUser = item.getValue();
			if (item.getKey().equals(EMUserManager.getInstance().getCurrentUserName())||item.getKey().equals("10000000000")) {
				continue;
			}
			// A missing CONTACT_ISIDENTIFIED property counts as false, so those users are hidden
			// in auth mode.
			if (auth) {
				
				boolean authentication = mmUser.getBoolProperty("CONTACT_ISIDENTIFIED", false);
				if (authentication)
					contactList.add(mmUser);

			} else {
				contactList.add(mmUser);
			}

		}
		libContactList.addAll(contactList);
		Collections.sort(libContactList, new Comparator<EMUser>() {
			@Override
			public int compare(EMUser lhs, EMUser rhs) {
				return lhs.compare(rhs);
			}
		});
		contactAdapter = new ContactAdapter(this, R.layout.row_contact, libContactList, sidebar);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(position);
			}
		});
	}

	protected void onListItemClick(int position) {
		// Every row maps its list position directly to the adapter item.
		if (position >= 0) {
			// The caller reads the choice from the "username" extra; negative positions are
			// ignored and the screen stays open.
			setResult(RESULT_OK, new Intent().putExtra("username", contactAdapter.getItem(position).getUsername()));
			finish();
		}
	}

	public void back(View view) {
		finish();
	}
}
