/*
 * Edits one contact field in a single EditText and returns the text to the caller as the "content"
 * extra with RESULT_OK. findViewById reads the intent: "requesttype" picks the length cap or email
 * check applied on load, "type" picks the validation done on save, and "title", "content" and
 * "inputtype" fill the screen. setUpView routes both title-bar buttons to onClickEvent, which
 * hides the keyboard and then either finishes or validates the text and returns it.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.ToastUtil;

public class ModifyContactItemActivity extends BaseActivity {

	private EditText editText;
	private Button leftButton, rightButton;
	private TextView messageTitle;
	/**
	 * Both stay -1 when their extra is absent. A type of -1 falls to the plain save branch, and a
	 * requestType of -1 adds no length cap.
	 */
	private int type = -1;
	private int requestType = -1;
	
	/**
	 * Values of the "requesttype" extra. These are the three values that change load behavior.
	 */
	public static final int REQUEST_TYPE_NICK_NAME = 1;
	public static final int REQUEST_TYPE_NOTE_NAME = 2;
	public static final int REQUEST_TYPE_EMAIL = 3;

	@Override
	protected void findViewById() {
		leftButton = (Button)findViewById(R.id.left_button);
		rightButton = (Button)findViewById(R.id.right_button);
		editText = (EditText)findViewById(R.id.edit_text);
		messageTitle = (TextView)findViewById(R.id.message_title);
		rightButton.setText(R.string.save);

		Intent intent = getIntent();
		
		type = intent.getIntExtra("type", -1);
		requestType = intent.getIntExtra("requesttype", -1);
		String strTitle = intent.getStringExtra("title");
		String strContent = intent.getStringExtra("content");
		// The input type defaults to plain text when the caller sends none.
		int intType = intent.getIntExtra("inputtype", InputType.TYPE_CLASS_TEXT);

		messageTitle.setText(strTitle);
		editText.setText(strContent);
		editText.setInputType(intType);
		if(requestType == REQUEST_TYPE_NICK_NAME) {
			// The filter is set after setText, so it limits later edits. Because it drops input
			// beyond 12 characters, the error appears exactly when the 12th character is typed.
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
			
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(s.length() >= 12) {
						editText.setError("昵称最多添加12个字符");
					}
				}
			});
		} else if(requestType == REQUEST_TYPE_NOTE_NAME) {
			// Same scheme as the nickname cap, with a limit of 6, so the error shows at the 6th
			// character.
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(s.length() >= 6) {
						editText.setError("备注名称最多添加6个字符");
					}
				}
			});
		} else if(requestType == REQUEST_TYPE_EMAIL) {
			// An empty prefilled address passes. An invalid one shows a toast and returns, which
			// skips the cursor placement and the focus listener below.
			if(!TextUtils.isEmpty(editText.getText().toString())){
				if(!CommonUtils.isEmail(editText.getText().toString())){
					showBaseToast(R.string.email_format_error);
					return;
				}
			}
		}

		// Puts the cursor after the existing text.
		Editable etext = editText.getText();
		editText.setSelection(etext.length());
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus forces the soft keyboard to stay visible for this window.
				if (hasFocus) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}

	@Override
	protected void setUpView() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	protected void loadAndShowData() {}

	@Override
	protected void onClickEvent(View v) {

		// peekDecorView returns null when the window has no decor view yet. Otherwise the keyboard
		// is hidden before either button is handled.
		View currentFocusedView = getWindow().peekDecorView();
		if (currentFocusedView != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
		}

		switch (v.getId()) {

		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// If the phone number is empty or fails isMobileNO, a toast is shown and the screen
			// stays open with no result set.
			if (type == 7) { // 只是针对手机号码的返回
				String strContent = editText.getText().toString();
				if(TextUtils.isEmpty(strContent)) {
					ToastUtil.showShort(CTX, "电话号码不能为空！");
				} else {
					if(!CommonUtils.isMobileNO(strContent)) {
						ToastUtil.showShort(CTX, "电话号码格式不正确，请重新输入！");
					} else {
						setResult(RESULT_OK, 
								new Intent().putExtra("content", editText.getText().toString()));
						finish();
					}
				}
			} else if(type == 9) { // 邮箱地址
				String strContent = editText.getText().toString();
				// An empty address is accepted and returned as "". A non-empty one must pass
				// isEmail.
				if (!TextUtils.isEmpty(strContent)) {
					if(!CommonUtils.isEmail(strContent)){
						showBaseToast(R.string.email_format_error);
					}else{
						setResult(RESULT_OK, 
								new Intent().putExtra("content", editText.getText().toString()));
						finish();
					}
					
				}else{
					setResult(RESULT_OK, 
							new Intent().putExtra("content", editText.getText().toString()));
					finish();
				}
				
			}else
			{
				// Only this branch trims the text: " Ann " returns "Ann" here, while the phone and
				// email branches return the text untrimmed.
				setResult(RESULT_OK, 
						new Intent().putExtra("content", editText.getText().toString().trim()));
				finish();
			}
			
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.modify_contact_item;
	}
}
