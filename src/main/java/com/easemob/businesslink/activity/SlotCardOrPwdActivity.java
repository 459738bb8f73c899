/*
 * Routes the user after login, using PreferenceUtils flags, to password setup, the lock screen or
 * MainActivity. The first launch shows the setup layout; a set lock opens LockThePwdActivity and
 * posts a message with arg1 0 to its static handler; otherwise MainActivity opens with "loggedin"
 * true. The public View methods are click handlers named in the layout.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.PreferenceUtils;

public class SlotCardOrPwdActivity extends Activity {
	private LinearLayout slot_card;
	private LinearLayout setting_pwd;
	private EditText et_pwd;
	private EditText et_confirm_pwd;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_or_pwd);
		findViewByid();
		setUpView();
	}

	private void findViewByid() {
		slot_card = (LinearLayout) findViewById(R.id.ll_slot_card);
		setting_pwd = (LinearLayout) findViewById(R.id.ll_setting_pwd);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
	}

	private void setUpView() {
		// The first-launch flag is cleared before anything is confirmed, so leaving setup means
		// the next launch goes to the lock check or main.
		if (PreferenceUtils.getInstance(this).getIsFirst()) {
			PreferenceUtils.getInstance(this).setIsFirst(false);
			slot_card.setVisibility(View.GONE);
			setting_pwd.setVisibility(View.VISIBLE);
		} else if (PreferenceUtils.getInstance(this).getPwdLock()) {
			// 有锁了跳转到输入数字密码的界面
			Intent intent = new Intent(SlotCardOrPwdActivity.this, LockThePwdActivity.class);
			startActivity(intent);
			Message msg = new Message();
			msg.arg1 = 0;
			//进入输入数字密码界面，并发送消息
			LockThePwdActivity.handler.sendMessage(msg);
			finish();
		}else{
			Intent intent = new Intent(SlotCardOrPwdActivity.this, MainActivity.class).putExtra("loggedin", true);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Closes without changing any preference.
	 */
	public void slotCardCancel(View view) {
		finish();
	}

	public void skip(View view) {

		// Clearing the lock makes later launches go straight to MainActivity.
		PreferenceUtils.getInstance(SlotCardOrPwdActivity.this).setPwdLock(false); // 点击取消后设置密码锁为false
		Intent intent = new Intent(SlotCardOrPwdActivity.this, MainActivity.class).putExtra("loggedin", true);
		startActivity(intent);
		PreferenceUtils.getInstance(SlotCardOrPwdActivity.this).setPwdLock(false);
		finish();
	}

	public void image(View view) {
		// 切换到设置数字密码的界面
		slot_card.setVisibility(View.GONE);
		setting_pwd.setVisibility(View.VISIBLE);
		et_pwd.requestFocus();
	}

	public void confirm(View view) {
		// 判断输入的密码是不是一样的
		if (et_pwd.getText().toString().equals(et_confirm_pwd.getText().toString())) {
			PreferenceUtils.getInstance(SlotCardOrPwdActivity.this).setSavePwd(et_pwd.getText().toString());// 保存到sp表
			PreferenceUtils.getInstance(SlotCardOrPwdActivity.this).setPwdLock(true); // 是否上锁为true
			Intent intent = new Intent(SlotCardOrPwdActivity.this, MainActivity.class).putExtra("loggedin", true);
			startActivity(intent);
			Toast.makeText(this, "setting password success!", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, "setting password error,passwords don't match!", Toast.LENGTH_SHORT).show();
		}

	}

}
