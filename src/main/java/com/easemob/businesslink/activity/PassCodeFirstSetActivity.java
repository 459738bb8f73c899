/*
 * First-time setup of the app-lock passcode. button1 checks that both fields hold at least six
 * characters after trimming and that they match, then stores the code through DefaultAppLock and
 * opens MainActivity; button2 skips storing and opens MainActivity directly.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.ToastUtil;

public class PassCodeFirstSetActivity extends BaseActivity {

	private EditText editText1;
	private EditText editText2;
	private Button button1;
	private Button button2;

	@Override
	protected int getContentViewID() {
		return R.layout.passcode_first_activity;
	}

	@Override
	protected void findViewById() {
		editText1 = (EditText) findViewById(R.id.edittext1);
		editText2 = (EditText) findViewById(R.id.edittext2);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);

		editText1.setTextColor(Color.BLACK);
		editText2.setTextColor(Color.BLACK);
		editText1.requestFocus();
	}

	@Override
	protected void setUpView() {
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Leaving editText1 with fewer than six trimmed characters shows the hint and
				// pulls focus back, which keeps the user off the confirmation field until the
				// first entry is long enough.
				if (!hasFocus) {
					if (editText1.getText().toString().trim().length() < 6) {
						ToastUtil.showShort(CTX, R.string.please_mode_pwd);
						editText1.setError(getString(R.string.please_mode_pwd));
						editText1.requestFocus();
						editText2.clearFocus();
					}
				}

			}
		});
	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected void onClickEvent(View v) {
		String strPwd, strSecondPwd;
		switch (v.getId()) {
		case R.id.button1:
			// 第一个密码验证
			if (TextUtils.isEmpty(editText1.getText())) {
				ToastUtil.showShort(CTX, R.string.please_input_pwd);
				editText1.requestFocus();
				return;
			} 
			// Length is counted after trimming, so "12345 " with a trailing space fails with the
			// six-character hint.
			if(editText1.getText().toString().trim().length()< 6){
				editText1.setError(getString(R.string.please_mode_pwd));
				return;
			}
			// 第二个密码验证
			if (TextUtils.isEmpty(editText2.getText())) {
				ToastUtil.showShort(CTX, R.string.tip_input_entrue_pwd);
				editText2.requestFocus();
				return;
			}
			if(editText2.getText().toString().trim().length()< 6){
				editText2.setError(getString(R.string.please_mode_pwd));
				return;
			}

			strPwd = editText1.getText().toString();
			strSecondPwd = editText2.getText().toString();

			// Equality is tested on the untrimmed text. On a mismatch both fields are cleared so
			// the pair is typed again.
			if (!strPwd.equals(strSecondPwd)) {
				ToastUtil.showShort(CTX, R.string.tip_twice_pwd_disagree);
				editText1.setText("");
				editText2.setText("");
				editText1.requestFocus();
				return;
			}

			// 保存
			DefaultAppLock.getInstance(mApplication).setPassword(strPwd);

			setIntentLogin();
			break;
		case R.id.button2:
			// 跳过设置，进入主界面
			setIntentLogin();
			break;
		}
	}

	/**
	 * Both paths pass loggedin=true to MainActivity and finish this activity, so back does not
	 * return to passcode setup.
	 */
	public void setIntentLogin() {
		startActivity(new Intent(CTX, MainActivity.class).putExtra("loggedin",
				true));
		finish();
	}
}
