/*
 * Shows a logout confirmation sheet. The exit button logs the account out, closes all other
 * activities through the application, starts the login screen and returns RESULT_OK. The cancel
 * button and any touch that reaches the activity outside the buttons just close it.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;

/**
 * 退出登录确认（设置 → 退出登录）。确认后退出账号，关闭其他界面并回到登录界面。
 */
public class LogoutActivity extends BaseActivity {
	private TextView tvText;
	private Button btnExit;

	@Override
	protected int getContentViewID() {
		return R.layout.logout_actionsheet;
	}

	@Override
	protected void findViewById() {
		tvText = (TextView) findViewById(R.id.tv_text);
		btnExit = (Button) findViewById(R.id.btn_exit);
	}

	@Override
	protected void setUpView() {
		tvText.setText(R.string.logout_hint);
		btnExit.setText(R.string.logout);
		btnExit.setOnClickListener(this);
	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected void onClickEvent(View v) {
		if (v.getId() == R.id.btn_exit) {
			BusinesslinkApplication.getInstance().logout();
			BusinesslinkApplication.clearAllActivity(this);
			startActivity(new Intent(CTX, LoginActivity.class));
			setResult(RESULT_OK);
			finish();
		}
	}

	public void cancel(View v) {
		finish();
	}

	/**
	 * 点到按钮以外的地方关闭，不退出
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		// Returning true consumes the touch once the sheet is closing.
		return true;
	}
}
