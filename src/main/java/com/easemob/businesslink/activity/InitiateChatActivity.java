/*
 * Shows identified contacts, apart from the signed-in user and one fixed excluded username, as a
 * sorted list with a sidebar index, and opens a chat with the contact that is tapped. setUpView
 * builds, filters and sorts the list, attaches the adapter and sets the tap handler. The tap
 * handler stores the chosen username in selectUsername and then either opens ChatActivity at once
 * or first runs SwipeCardCheckActivity for a result. onActivityResult reads selectUsername back,
 * so it depends on the tap having stored it first.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.adapter.ContactAdapter;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.widget.Sidebar;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class InitiateChatActivity extends BaseActivity {

	private ListView contactListView;
	private Sidebar sidebar;
	private ContactAdapter contactAdapter;
	private ArrayList<EMUser> contactList;

	private String selectUsername;

	public static int REQUEST_CODE_SWIPE_CARD = 5;

	@Override
	protected void findViewById() {
		contactListView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(contactListView);
	}

	@Override
	protected void setUpView() {
		contactList = new ArrayList<EMUser>();

		Map<String, EMUser> users = EMUserManager.getInstance().getAllUsers();
		Collection<EMUser> ref = users.values();
		Iterator<EMUser> it = ref.iterator();
		while (it.hasNext()) {
			EMUser user = it.next();
			// Users are kept only if they are neither the current user nor "10000000000" and their
			// CONTACT_ISIDENTIFIED property reads true.
			if (!user.getUsername().equals(EMUserManager.getInstance().getCurrentUserName())
			        && !user.getUsername().equals("10000000000")) {
				boolean isAutho = false;
				// If reading the property throws, the exception is swallowed and isAutho stays
				// false, so that one user is left out and the rest of the list is still built.
				try {
					isAutho = user.getBoolProperty("CONTACT_ISIDENTIFIED", false);
				} catch (Exception e) {

				}

				if (isAutho) {
					contactList.add(user);
				}
			}
		}
		// Sorting is left to EMUser.compare and runs before the adapter is built, so list
		// positions match the sorted order.
		Collections.sort(contactList, new Comparator<EMUser>() {
			@Override
			public int compare(EMUser lhs, EMUser rhs) {
				return lhs.compare(rhs);
			}
		});
		contactAdapter = new ContactAdapter(this, R.layout.row_contact, contactList, sidebar);
		contactListView.setAdapter(contactAdapter);

		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectUsername = contactAdapter.getItem(position).getUsername();
				// Device types 1 and 5 open the chat directly and close this screen. Type 2 runs
				// the swipe card check first. Any other type ignores the tap.
				if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("1").intValue()
				        || PreferenceUtils.getInstance(CTX).getDeviceType() == 5) {
					startActivity(new Intent(InitiateChatActivity.this, ChatActivity.class).putExtra("userId",
					        selectUsername));
					finish();
				} else if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("2").intValue()) {
					Intent intent = new Intent(CTX, SwipeCardCheckActivity.class);
					// selectUsername was already set above, so onActivityResult can open the chat
					// when the check returns.
					startActivityForResult(intent, REQUEST_CODE_SWIPE_CARD);
				}
			}

		});
	}

	@Override
	protected void onClickEvent(View view) {

	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_initiate_chat;
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for the swipe card request continues. A cancelled check leaves the
		// user on the list, and an empty selection opens nothing.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SWIPE_CARD) {
			if (!TextUtils.isEmpty(selectUsername)) {
				startActivity(new Intent(this, ChatActivity.class).putExtra("userId", selectUsername));
				finish();
			}
		}
	}
}
