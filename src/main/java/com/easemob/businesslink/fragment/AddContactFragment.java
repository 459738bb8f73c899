/*
 * Fragment that shows a single add-contact button and forwards its click to the hosting activity
 * through ToAddContactListener. The activity is cast to that interface in onStart, so a host that
 * does not implement it makes the fragment throw.
 */
package com.easemob.businesslink.fragment;

import android.app.Activity;
import android.view.View;

import com.easemob.businesslink.R;

/**
 * 添加联系人页面
 *
 */
public class AddContactFragment extends BaseFragment {

	private ToAddContactListener addContactListener;
	private View btnAddContact;
	
	@Override
	protected View setViewLayout() {
		return inflater.inflate(R.layout.query_add_contact_fragment, container, false);
	}

	@Override
	protected void findViewById() {
		btnAddContact = getView().findViewById(R.id.addcontact);
		
	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	public void onStart() {
		super.onStart();
		Activity activity = getActivity();
		try {
			// The cast runs on each start, so a host that lacks the interface fails here with a
			// clear message instead of failing later on a click.
			addContactListener = (ToAddContactListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ToAddContactListener");
		}
	}
	
	@Override
	protected void setUpView() {
		// The fragment itself is the listener; BaseFragment.onClick passes the click on to
		// onClickEvent.
		btnAddContact.setOnClickListener(this);
	}

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.addcontact:
			addContactListener.toAddContacted();
			break;
		default:
			break;
		}		
	}

	public static interface ToAddContactListener {
		public void toAddContacted();
	}
	
}
