/*
 * Runs a password lock screen whose layout onResume picks from the stored lock flag. When the lock
 * is on, six one-character boxes collect the password. When it is off, a management panel offers
 * to close or modify the lock. The boxes share one TextWatcher, which moves focus forward after
 * each character, and this class's key listener, which steps back on delete. Close and modify both
 * lead to a slot card panel, and its tap branches on the type field that the menu choice recorded.
 * The static entrance value, set through the shared handler, decides what a correct password leads
 * to.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.PreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LockThePwdActivity extends Activity implements View.OnKeyListener {

	/**
	 * The handler is static, so a message posted to it sets entrance for the next password check.
	 * An arg1 of 0 or 2 sets entrance to that value, and any other arg1 leaves it as it was.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				entrance = 0;
				break;
			case 2:
				entrance = 2;
				break;
			}
		}
	};
	private EditText pwd1, pwd2, pwd3, pwd4, pwd5, pwd6;
	private Button next, cancel, back_setting;
	private Dialog dialog;
	private RelativeLayout close_pwd, modify_pwd;
	private LinearLayout input_pwd, management_pwd_lock;
	private TextView pwd_status;
	private LinearLayout ll_slot_card;
	private ImageView iv_slot_card;
	public InputMethodManager im;
	/**
	 * Set to 1 by the close option and 2 by the modify option. It starts at 0, which the slot card
	 * tap handles the same way as modify.
	 */
	private int type;
	/**
	 * Defaults to 0, so unless a message has arrived, a correct password leads to MainActivity.
	 */
	private static int entrance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_pwd);
		findViewByid();
		setUpView();
	}

	private void findViewByid() {
		input_pwd = (LinearLayout) findViewById(R.id.ll_input_pwd);
		management_pwd_lock = (LinearLayout) findViewById(R.id.ll_management_pwd_lock);
		pwd1 = (EditText) findViewById(R.id.et_pwd1);
		pwd2 = (EditText) findViewById(R.id.et_pwd2);
		pwd3 = (EditText) findViewById(R.id.et_pwd3);
		pwd4 = (EditText) findViewById(R.id.et_pwd4);
		pwd5 = (EditText) findViewById(R.id.et_pwd5);
		pwd6 = (EditText) findViewById(R.id.et_pwd6);
		next = (Button) findViewById(R.id.btn_next);
		cancel = (Button) findViewById(R.id.btn_cancel);
		close_pwd = (RelativeLayout) findViewById(R.id.rl_close_pwd);
		modify_pwd = (RelativeLayout) findViewById(R.id.rl_modify_pwd);
		back_setting = (Button) findViewById(R.id.btn_back_setting);
		pwd_status = (TextView) findViewById(R.id.tv_pwd_status);
		ll_slot_card = (LinearLayout) findViewById(R.id.ll_slot_card);
		iv_slot_card = (ImageView) findViewById(R.id.iv_slot_card);
	}

	private void setUpView() {
		pwd1.addTextChangedListener(textWatcher);
		pwd2.addTextChangedListener(textWatcher);
		pwd3.addTextChangedListener(textWatcher);
		pwd4.addTextChangedListener(textWatcher);
		pwd5.addTextChangedListener(textWatcher);
		pwd6.addTextChangedListener(textWatcher);
		pwd1.setOnKeyListener(this);
		pwd2.setOnKeyListener(this);
		pwd3.setOnKeyListener(this);
		pwd4.setOnKeyListener(this);
		pwd5.setOnKeyListener(this);
		pwd6.setOnKeyListener(this);
		next.setOnClickListener(new ClickListener());
		cancel.setOnClickListener(new ClickListener());
		close_pwd.setOnClickListener(new ClickListener());
		modify_pwd.setOnClickListener(new ClickListener());
		back_setting.setOnClickListener(new ClickListener());
		iv_slot_card.setOnClickListener(new ClickListener());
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
			// One watcher serves all six boxes, so the focused box tells which one changed. Length
			// 1 means a character was just entered and focus moves on, while clearing a box
			// (length 0) leaves focus where it is. The sixth box keeps focus.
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

				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (PreferenceUtils.getInstance(this).getPwdLock()) {
			input_pwd.setVisibility(View.VISIBLE);
			management_pwd_lock.setVisibility(View.GONE);
			ll_slot_card.setVisibility(View.GONE);
			// The soft keyboard is toggled from a one-shot timer 300 ms later, and the task
			// cancels its own timer after it runs.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					im.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
					timer.cancel();
				}
			}, 300);
			pwd_status.setText(R.string.close_pwd);
		} else {
			input_pwd.setVisibility(View.GONE);
			management_pwd_lock.setVisibility(View.VISIBLE);
			ll_slot_card.setVisibility(View.GONE);
			pwd_status.setText(R.string.open_pwd);
		}
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.btn_next:
				// Empty boxes add nothing to the string. For example, "123" typed into the first
				// three boxes is compared as "123".
				String str = pwd1.getText().toString() + pwd2.getText().toString()
						+ pwd3.getText().toString() + pwd4.getText().toString()
						+ pwd5.getText().toString() + pwd6.getText().toString();
				if (str.equals(PreferenceUtils.getInstance(LockThePwdActivity.this).getSavePwd())) {
					// When entrance is 0, MainActivity opens. Any other value keeps this screen,
					// switches to the management panel and hides the keyboard.
					if (entrance == 0) {
						intent = new Intent(LockThePwdActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						input_pwd.setVisibility(View.GONE);
						management_pwd_lock.setVisibility(View.VISIBLE);
						ll_slot_card.setVisibility(View.GONE);
						im.hideSoftInputFromWindow(pwd6.getWindowToken(), 0);
					}
				} else {
					Toast.makeText(LockThePwdActivity.this, "password error!", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_cancel:
				LockThePwdActivity.this.finish();
				break;
			case R.id.btn_back_setting:
				LockThePwdActivity.this.finish();
				break;
			case R.id.rl_close_pwd:
				input_pwd.setVisibility(View.GONE);
				management_pwd_lock.setVisibility(View.GONE);
				ll_slot_card.setVisibility(View.VISIBLE);
				type = 1;
				break;
			case R.id.rl_modify_pwd:
				// The slot card panel appears only when the lock is on, but type becomes 2 either
				// way.
				if (PreferenceUtils.getInstance(LockThePwdActivity.this).getPwdLock()) {
					input_pwd.setVisibility(View.GONE);
					management_pwd_lock.setVisibility(View.GONE);
					ll_slot_card.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(LockThePwdActivity.this, "no lock!", Toast.LENGTH_SHORT).show();
				}
				type = 2;
				break;
			case R.id.iv_slot_card:
				// For close with the lock on, the management panel returns and a confirmation
				// dialog opens; its buttons reuse ClickListener and reach the last two cases. For
				// close with the lock off, ModifyResetPwdActivity opens with flag 200.
				if (type == 1) {
					if (PreferenceUtils.getInstance(LockThePwdActivity.this).getPwdLock()) {
						dialog = new Dialog(LockThePwdActivity.this, R.style.MyDialogShow);
						dialog.setContentView(R.layout.dialog_lock_pwd);
						Button ok = (Button) dialog.findViewById(R.id.btn_lock_pwd_ok);
						Button cancel = (Button) dialog.findViewById(R.id.btn_lock_pwd_cancle);
						ok.setOnClickListener(new ClickListener());
						cancel.setOnClickListener(new ClickListener());
						input_pwd.setVisibility(View.GONE);
						management_pwd_lock.setVisibility(View.VISIBLE);
						ll_slot_card.setVisibility(View.GONE);
						dialog.show();

					} else {
						intent = new Intent(LockThePwdActivity.this, ModifyResetPwdActivity.class);
						intent.putExtra("flag", 200);
						startActivity(intent);
						finish();
					}
				} else {
					// For modify, ModifyResetPwdActivity opens with flag 100, but only while the
					// lock is on.
					if (PreferenceUtils.getInstance(LockThePwdActivity.this).getPwdLock()) {
						intent = new Intent(LockThePwdActivity.this, ModifyResetPwdActivity.class);
						intent.putExtra("flag", 100);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(LockThePwdActivity.this, "no lock!", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.btn_lock_pwd_cancle:
				// dialog is assigned only in the close branch above, and this case is reached only
				// from that dialog's button.
				dialog.dismiss();
				break;
			case R.id.btn_lock_pwd_ok:
				// Clearing the stored flag makes the next onResume show the management panel
				// instead of the password boxes.
				PreferenceUtils.getInstance(LockThePwdActivity.this).setPwdLock(false);
				pwd_status.setText(R.string.open_pwd);
				finish();
				dialog.dismiss();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// On delete key-down in boxes two to six, focus moves to the previous box and that box's
		// content is cleared. In the first box nothing extra happens. Returning false leaves the
		// key to the box's normal handling as well.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
			if (pwd1.isFocused()) {

			} else if (pwd2.isFocused()) {
				pwd2.clearFocus();
				pwd1.requestFocus();
				pwd1.getText().clear();
			} else	if (pwd3.isFocused()) {
				pwd3.clearFocus();
				pwd2.requestFocus();
				pwd2.getText().clear();
			}else if (pwd4.isFocused()) {
				pwd4.clearFocus();
				pwd3.requestFocus();
				pwd3.getText().clear();
			}else	if (pwd5.isFocused()) {
				pwd5.clearFocus();
				pwd4.requestFocus();
				pwd4.getText().clear();
			}else	if (pwd6.isFocused()) {
				pwd6.clearFocus();
				pwd5.requestFocus();
				pwd5.getText().clear();
			}
		}
		return false;
	}
}
