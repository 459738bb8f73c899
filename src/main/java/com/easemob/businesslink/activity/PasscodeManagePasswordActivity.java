/*
 * Drives a small step machine on top of the keypad base class: each finished PIN entry calls
 * onPinLockInserted, which acts on the current step and then either advances it, or saves or
 * clears the password through DefaultAppLock and finishes with RESULT_OK. The step starts at
 * STEP_NEW for enabling and at STEP_OLD for disabling or changing. newPassword carries the first
 * new entry into the confirm step.
 */
package com.easemob.businesslink.activity;

import android.view.View;

import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;

/**
 * 开启、关闭、修改应用锁密码（由 PassCodeSetActivity 启动，参数 type 见其常量，message 为第一步的提示）。
 * 开启：输入新密码 → 再次输入 → 保存；关闭：输入原密码 → 清除；修改：输入原密码 → 新密码 → 再次输入 → 保存。
 * 成功时返回 RESULT_OK。
 */
public class PasscodeManagePasswordActivity extends AbstractPasscodeKeyboardActivity {
	private static final int STEP_OLD = 0;
	private static final int STEP_NEW = 1;
	private static final int STEP_CONFIRM = 2;

	private int type;
	private String message;
	private int step;
	/** 第一次输入的新密码 */
	private String newPassword;

	@Override
	protected void getIntentInfo() {
		super.getIntentInfo();
		type = getIntent().getIntExtra("type", PassCodeSetActivity.ENABLE_PASSLOCK);
		message = getIntent().getStringExtra("message");
	}

	@Override
	protected void setUpView() {
		tvSwipe.setVisibility(View.GONE);
		// Any type other than ENABLE_PASSLOCK, including an unknown one, starts by asking for the
		// old passcode.
		step = type == PassCodeSetActivity.ENABLE_PASSLOCK ? STEP_NEW : STEP_OLD;
		if (message != null) {
			topMessage.setText(message);
		} else if (step == STEP_OLD) {
			topMessage.setText(R.string.passcode_enter_old_passcode);
		} else {
			topMessage.setText(R.string.passcode_enter_passcode);
		}
	}

	@Override
	protected void onPinLockInserted() {
		String pinCode = getPinCode();
		DefaultAppLock appLock = DefaultAppLock.getInstance(mApplication);
		switch (step) {
		case STEP_OLD:
			if (!appLock.verifyPassword(pinCode)) {
				// On a wrong old passcode the step stays STEP_OLD, so the user retries the same
				// step.
				showPasswordError(type);
			} else if (type == PassCodeSetActivity.DISABLE_PASSLOCK) {
				appLock.setPassword(null);
				setResult(RESULT_OK);
				finish();
				return;
			} else {
				step = STEP_NEW;
				errorMessage.setText("");
				topMessage.setText(R.string.passcode_enter_passcode);
			}
			break;
		case STEP_NEW:
			newPassword = pinCode;
			step = STEP_CONFIRM;
			errorMessage.setText("");
			topMessage.setText(R.string.passcode_re_enter_passcode);
			break;
		case STEP_CONFIRM:
			// The second entry is compared with the first; for example 1234 then 1243 fails and
			// loops back to STEP_NEW, and the next entry overwrites newPassword.
			if (pinCode.equals(newPassword)) {
				appLock.setPassword(newPassword);
				setResult(RESULT_OK);
				finish();
				return;
			}
			// 两次不一致，重新输入新密码
			step = STEP_NEW;
			errorMessage.setText(R.string.tip_twice_pwd_disagree);
			topMessage.setText(R.string.passcode_enter_passcode);
			break;
		}
		// Reached on every path that does not finish, so the keypad is empty for the next entry.
		clearFields();
	}

	@Override
	protected void onClickEvent(View v) {
	}

	@Override
	protected void loadAndShowData() {
	}
}
