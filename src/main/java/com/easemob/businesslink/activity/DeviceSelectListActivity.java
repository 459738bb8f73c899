/*
 * Lets the user pick which kind of device to add and returns the choice as a "device_type" string
 * extra: "1" for SDKey and "2" for NFC. Cancelling, or a touch that no view consumes, finishes
 * without a result. Of the BaseActivity hooks, only getContentViewID does anything; it supplies
 * the layout.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.easemob.businesslink.R;

public class DeviceSelectListActivity extends BaseActivity{

	/**
	 * 选择添加的是SDKey
	 */
	public void selectSDkey(View v){
		Intent intent = new Intent().putExtra("device_type", "1");
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * 选择添加的是NFC
	 */
	public void selectNFC(View v){
		Intent intent = new Intent().putExtra("device_type", "2");
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	public void cancel(View v){
		finish();
	}
	
	
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	protected void findViewById() {
		
	}

	@Override
	protected void setUpView() {
		
	}

	@Override
	protected void onClickEvent(View v) {
		
	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_device_select_list;
	}

}
