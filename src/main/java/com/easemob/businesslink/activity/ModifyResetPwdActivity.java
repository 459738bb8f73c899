/*
 * Collects a six-digit lock code twice, one digit per EditText, and stores it when both entries
 * agree. A single TextWatcher shared by all six fields moves focus forward when a field gets a
 * character and back when a field is emptied. When the sixth digit arrives, step decides whether
 * that was the first entry, which is saved aside in savedPwd1 to savedPwd6, or the confirmation.
 * The flag extra from the Intent only chooses the title and prompt texts.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.PreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 设置/修改六位密码锁
 */
public class ModifyResetPwdActivity extends Activity {
	/**
	 * 0 while the first entry is typed and 1 while the confirmation is typed; it goes back to 0
	 * after a mismatch.
	 */
	private int step = 0;
	private EditText pwd1;
	private EditText pwd2;
	private EditText pwd3;
	private EditText pwd4;
	private EditText pwd5;
	private EditText pwd6;
	private String savedPwd1;
	private String savedPwd2;
	private String savedPwd3;
	private String savedPwd4;
	private String savedPwd5;
	private String savedPwd6;
	private InputMethodManager inputMethodManager;
	private TextView setting_pwd_lock;
	private Button modify_cancel;
	private TextView title;
	private int flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		findViewByid();
		setUpView();
	}

	private void findViewByid() {
		pwd1 = (EditText) findViewById(R.id.et_pwd11);
		pwd2 = (EditText) findViewById(R.id.et_pwd12);
		pwd3 = (EditText) findViewById(R.id.et_pwd13);
		pwd4 = (EditText) findViewById(R.id.et_pwd14);
		pwd5 = (EditText) findViewById(R.id.et_pwd15);
		pwd6 = (EditText) findViewById(R.id.et_pwd16);
		setting_pwd_lock = (TextView) findViewById(R.id.tv_setting_pwd_lock);
		modify_cancel = (Button) findViewById(R.id.btn_modify_cancel);
		title = (TextView) findViewById(R.id.message_title);
	}

	private void setUpView() {
		// getExtras() must be non-null, so whoever starts this activity must put a flag extra. 100
		// selects the new-password prompts and any other value selects the set-lock prompts.
		flag = getIntent().getExtras().getInt("flag");
		if (flag == 100) {
			setting_pwd_lock.setText(R.string.input_new_pwd);
			title.setText(R.string.modify_pwd);
		} else {
			title.setText(R.string.open_pwd);
			setting_pwd_lock.setText(R.string.setting_pwd_lock);
		}
		pwd1.addTextChangedListener(textWatcher);
		pwd2.addTextChangedListener(textWatcher);
		pwd3.addTextChangedListener(textWatcher);
		pwd4.addTextChangedListener(textWatcher);
		pwd5.addTextChangedListener(textWatcher);
		pwd6.addTextChangedListener(textWatcher);
		modify_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 获取输入法管理器
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is toggled 300 ms after resume on the Timer's own thread, and the task
		// cancels the timer after its single run.
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			public void run() {
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		};
		timer.schedule(timerTask, 300);

	}

	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only the focused field is acted on, so the same watcher serves all six fields.
			if (s.toString().length() == 1) {
				if (pwd1.isFocused()) {
					pwd1.clearFocus();
					pwd2.requestFocus();
				} else if (pwd2.isFocused()) {
					pwd2.clearFocus();
					pwd3.requestFocus();
				} else if (pwd3.isFocused()) {
					pwd3.clearFocus();
					pwd4.requestFocus();
				} else if (pwd4.isFocused()) {
					pwd4.clearFocus();
					pwd5.requestFocus();
				} else if (pwd5.isFocused()) {
					pwd5.clearFocus();
					pwd6.requestFocus();
				} else if (pwd6.isFocused()) {

					// 输入第一次后，进入第二次输入密码的操作
					if (step < 1) {
						// 存入临时变量
						savedPwd1 = pwd1.getText().toString();
						savedPwd2 = pwd2.getText().toString();
						savedPwd3 = pwd3.getText().toString();
						savedPwd4 = pwd4.getText().toString();
						savedPwd5 = pwd5.getText().toString();
						savedPwd6 = pwd6.getText().toString();
						// 清空输入框
						pwd1.setText(null);
						// Every clear here re-enters this watcher with empty text, and the last
						// branch steps focus back one field per call, from pwd6 to pwd5, pwd4,
						// pwd3, pwd2 and pwd1, so the confirmation starts on pwd1.
						pwd2.setText(null);
						pwd3.setText(null);
						pwd4.setText(null);
						pwd5.setText(null);
						pwd6.setText(null);
					}
					// The confirmation prompt is shown after every sixth digit; on a mismatch it
					// is replaced again below.
					if (flag == 100) {
						setting_pwd_lock.setText(R.string.input_new_pwd_again);
					} else {
						setting_pwd_lock.setText(R.string.setting_pwd_lock_again);
					}

					if (step == 1) {
						// Compares digit by digit. On a match the six digits are saved as one
						// string, so 1,2,3,4,5,6 gives "123456", the lock is switched on and the
						// activity closes.
						if (pwd1.getText().toString().equals(savedPwd1)
								&& pwd2.getText().toString().equals(savedPwd2)
								&& pwd3.getText().toString().equals(savedPwd3)
								&& pwd4.getText().toString().equals(savedPwd4)
								&& pwd5.getText().toString().equals(savedPwd5)
								&& pwd6.getText().toString().equals(savedPwd6)) {
							// 成功
							Toast.makeText(ModifyResetPwdActivity.this,
									"setting password success!",
									Toast.LENGTH_SHORT).show();
							// 保存
							PreferenceUtils
									.getInstance(ModifyResetPwdActivity.this)
									.setSavePwd(
											savedPwd1 + savedPwd2 + savedPwd3
													+ savedPwd4 + savedPwd5
													+ savedPwd6);
							PreferenceUtils.getInstance(
									ModifyResetPwdActivity.this).setPwdLock(
									true);
							// 清空输入框
							pwd1.setText(null);
							pwd2.setText(null);
							pwd3.setText(null);
							pwd4.setText(null);
							pwd5.setText(null);
							pwd6.setText(null);
							inputMethodManager.hideSoftInputFromWindow(
									pwd6.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							ModifyResetPwdActivity.this.finish();
						} else {
							Toast.makeText(ModifyResetPwdActivity.this,
									"setting password error! ",
									Toast.LENGTH_SHORT).show();
							// 操作失败，清空所有信息，从头再来
							pwd1.setText(null);
							pwd2.setText(null);
							pwd3.setText(null);
							pwd4.setText(null);
							pwd5.setText(null);
							pwd6.setText(null);
							setting_pwd_lock.setText(flag == 100 ? R.string.input_new_pwd : R.string.setting_pwd_lock);
							// Set to -1 so the step++ below brings it to 0, which makes the next
							// six digits a fresh first entry.
							step = -1;
						}
					}
					// After a first entry this makes step 1, so the next sixth digit is checked as
					// the confirmation.
					step++;
				}
			} else if (!pwd1.isFocused()) {
				if (pwd2.isFocused()) {
					pwd2.clearFocus();
					pwd1.requestFocus();
				} else if (pwd3.isFocused()) {
					pwd3.clearFocus();
					pwd2.requestFocus();
				} else if (pwd4.isFocused()) {
					pwd4.clearFocus();
					pwd3.requestFocus();
				} else if (pwd5.isFocused()) {
					pwd5.clearFocus();
					pwd4.requestFocus();
				} else if (pwd6.isFocused()) {
					pwd6.clearFocus();
					pwd5.requestFocus();
				}
			}

		}
	};
}
