/*
 * Pairs a dialpad fragment with a list area and swaps the list as digits are typed. The dialpad
 * reports its text through onDialpadFragmentStateChanged, and the trimmed digits are stored in
 * mDigistString. At 11 or more characters the list area shows an add-contact fragment; below that
 * it shows a contact list built from those digits. When the add-contact fragment calls back, the
 * digits go to NewContactActivity as "telphone" and this screen closes.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.dialpad.DialpadFragment;
import com.easemob.businesslink.fragment.AddContactFragment;
import com.easemob.businesslink.fragment.ContactTelListFragment;

public class DialpadQueryContactActivity extends BaseActivity implements
        DialpadFragment.OnDialpadFragmentStateChangedListener,AddContactFragment.ToAddContactListener {
	
	private FrameLayout frameLayout;
	
	private FragmentManager fragmentManager;

	private ImageButton btnDialPhone;

	/**
	 * 返回按钮
	 */
	private ImageView imgBack;

	/**
	 * 通讯录按钮
	 */
	private ImageView imgContacts;
	
    private View mainLayout;

	private String mDigistString;

	@Override
	protected void findViewById() { 
		frameLayout = (FrameLayout) this.findViewById(R.id.container);
		// fragmentManager must be assigned here, before addListContactFragment runs below, because
		// that method commits through it.
		fragmentManager = getSupportFragmentManager();
		DialpadFragment dialpadFragment = new DialpadFragment();
		fragmentManager.beginTransaction().replace(R.id.container, dialpadFragment)
		.commit();
		
		// mDigistString is still null at this point, so the first list fragment receives a null
		// "digist" argument.
		addListContactFragment();
		
		imgBack = (ImageView) this.findViewById(R.id.imgBack);
		imgContacts = (ImageView) this.findViewById(R.id.imgContacts);
		mainLayout = this.findViewById(R.id.mainLayout);
	}

	@Override
	protected void setUpView() {
		imgBack.setOnClickListener(this);
		imgContacts.setOnClickListener(this);
	}

	@Override
	protected void onClickEvent(View v) {
		// Only the back image has a case here; the contacts image, although registered, falls into
		// default.
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	public void onDialpadFragmentStateChanged(String digistsText) {
		 // A null text only resets the stored digits to empty; the list area is left as it was.
		 if (digistsText == null) {
			 mDigistString = "";
		 }else {
			 mDigistString = digistsText.trim();
			 if (fragmentManager == null) {
				 
			 }else {
				 // For example, "12345678901" has 11 characters and brings up the add-contact
				 // fragment; deleting one digit brings the filtered list back. Each change commits
				 // a new fragment instance into R.id.listFragment.
				 if (mDigistString.length() >= 11) {
					 AddContactFragment addContactFragment = new AddContactFragment();
					 fragmentManager.beginTransaction().replace(R.id.listFragment, addContactFragment).commit();
					 
				 }else {
					 addListContactFragment();
				 }
			 }
		 }
	}

	public boolean isExist(String digistString) {
		return false;
	}
	
	/**
	 * 显示联系人列表Fragment
	 */
	private void addListContactFragment() {
		ContactTelListFragment contactFragment = new ContactTelListFragment();
		Bundle b = new Bundle();
		// The current digits go under "digist"; the new fragment replaces whatever was in the list
		// container.
		b.putString("digist",mDigistString);
		contactFragment.setArguments(b);
		fragmentManager.beginTransaction().replace(R.id.listFragment, contactFragment).commit();
	}

	@Override
	public void toAddContacted() {
		// The telephone number passed on is the trimmed text from the last state change.
		startActivity(new Intent(this, NewContactActivity.class).putExtra("telphone", mDigistString));
		finish();
	}
	
	@Override
	protected int getContentViewID() {
		return R.layout.dialpad_query_contact;
	}
}
