/*
 * Contact picker for a group. It lists every known EMUser except a reserved account and the
 * signed-in user, ordered by EMUser.compare, and shows them with check boxes. The adapter receives
 * the group's current members so it can pre-check them. Saving turns the checked user names into
 * ContactByGroupEntity records, replaces the group's contactList with them, and returns the group
 * in a "group" extra with RESULT_OK.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.adapter.PickContactAdapter;
import com.easemob.businesslink.entity.ContactByGroupEntity;
import com.easemob.businesslink.entity.ContactGroupEntity;
import com.easemob.businesslink.manager.BussinessLinekManager;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.widget.Sidebar;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PickContactActivity extends BaseActivity {

    private ListView listView;
    private PickContactAdapter adapter;
    private ContactGroupEntity group;
    private InputMethodManager inputMethodManager;
    private String groupName;
    private Sidebar sidebar;

    @Override
    protected int getContentViewID() {
        return R.layout.activity_pick_contacts;
    }

    @Override
    protected void findViewById() {

        listView = (ListView) findViewById(R.id.list);
        sidebar = (Sidebar) findViewById(R.id.sidebar);

        // The sidebar is attached to the list so it can scroll the list from its index.
        sidebar.setListView(listView);
    }

    @Override
    protected void setUpView() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Both touch listeners hide the soft keyboard and return false, so the list and the
        // sidebar still receive the touch for scrolling or index picking.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        && getCurrentFocus() != null)
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        sidebar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        && getCurrentFocus() != null)
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        // The group is optional. When it is null, nothing is pre-checked and save returns no
        // result.
        group = (ContactGroupEntity) getIntent().getSerializableExtra("group");

        if (group != null) {
            // Membership is reloaded from BussinessLinekManager by group id, replacing whatever
            // contactList came with the serialized group.
            group.contactList = BussinessLinekManager.getUsersByGroupId(PickContactActivity.this, group.groupId);
        }

        Map<String, EMUser> users = EMUserManager.getInstance().getAllUsers();
        List<EMUser> userlist = new ArrayList<EMUser>();

        // skip the reserved account and the current user
        for (Entry<String, EMUser> item : users.entrySet()) {
            if (!item.getKey().equals("00000000000") && !item.getKey().equals(EMUserManager.getInstance().getCurrentUserName()))
                 userlist.add(item.getValue());
        }

        // The order comes entirely from EMUser.compare.
        Collections.sort(userlist, new Comparator<EMUser>() {
            @Override
            public int compare(EMUser lhs, EMUser rhs) {
                return lhs.compare(rhs);
            }
        });

        // The group's member list, or null, is what the adapter uses to pre-check rows.
        adapter = new PickContactAdapter(this, R.layout.row_contact_with_checkbox, userlist, group == null ? null : group.contactList, sidebar);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping anywhere on a row toggles its check box through the ViewHolder that the
                // adapter stores in the row's tag.
                PickContactAdapter.ViewHolder holder = (PickContactAdapter.ViewHolder) view.getTag();
                holder.checkBox.toggle();
            }
        });
    }

    /**
     * Finishes without setting a result.
     */
    public void back(View view) {
        finish();
    }

    public void save(View view) {
        ArrayList<ContactByGroupEntity> userList = new ArrayList<ContactByGroupEntity>();
        // With no adapter or no group, no result is set, so the caller receives RESULT_CANCELED.
        if (adapter != null && group != null) {
            // Only the names checked in the adapter are turned into records; unchecked earlier
            // members are dropped.
            List<String> mList = adapter.getCheckedUser();
            for (int i = 0; i < mList.size(); i++) {
                ContactByGroupEntity entty = new ContactByGroupEntity();
                entty.groupId = CommonUtils.getUniqueID();
                entty.userName = mList.get(i);
                entty.groupId = group.groupId;
                // Each record is stamped with the time of this save.
                entty.createTime = CommonUtils.getCurrentTime();
                userList.add(entty);
            }
            // Membership is replaced, not merged. Example: if the group held A and B and the user
            // unchecks B and checks C, contactList becomes records for A and C only.
            group.contactList = userList;
            // The caller reads the updated group from the "group" extra.
            setResult(Activity.RESULT_OK, new Intent().putExtra("group", group));
        }
        finish();
    }

    @Override
    protected void onClickEvent(View v) {
    }

    @Override
    protected void loadAndShowData() {
    }
}
