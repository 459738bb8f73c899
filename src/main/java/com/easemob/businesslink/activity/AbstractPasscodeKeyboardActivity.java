/*
 * Base for the keypad screens. Digit buttons fill six single-character fields in order, erase
 * clears the last filled one, and the sixth digit triggers the subclass hook that checks or stores
 * the code. Subclasses read the code with getPinCode, reset with clearFields, and report mistakes
 * with showPasswordError, which in verify mode counts down a remaining-attempts value held in
 * PreferenceUtils. Startup runs getIntentInfo, then the BaseActivity hook chain, then initView.
 */
package com.easemob.businesslink.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.PreferenceUtils;

/**
 * 应用锁的数字键盘界面（app_passcode_keyboard）：六个密码框、0~9 和删除键。
 * 输入第六位时调用 onPinLockInserted()，由子类校验或保存密码。
 */
public abstract class AbstractPasscodeKeyboardActivity extends BaseActivity {
	/** 连续输错多少次后锁定 */
	public static final int MAX_ERROR_COUNT = 5;

	protected EditText pinCodeField1;
	protected EditText pinCodeField2;
	protected EditText pinCodeField3;
	protected EditText pinCodeField4;
	protected EditText pinCodeField5;
	protected EditText pinCodeField6;
	protected TextView tvSwipe;
	protected TextView topMessage;
	protected TextView errorMessage;
	/**
	 * The same six fields in order. input, erase, clearFields and getPinCode all walk this array,
	 * so its order defines the digit order of the code.
	 */
	private EditText[] pinCodeFields;

	/**
	 * The array index is the digit a button types: the button at index i enters String.valueOf(i).
	 */
	private static final int[] KEY_IDS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 先读取参数，子类在 findViewById/setUpView 中可能要用到
		getIntentInfo();
		super.onCreate(savedInstanceState);
		// initView runs after super.onCreate because errorMessage and pinCodeField1 are only
		// assigned in findViewById, which BaseActivity.onCreate calls.
		initView(savedInstanceState);
	}

	/**
	 * 读取启动参数，子类覆盖时先调用 super
	 */
	protected void getIntentInfo() {
	}

	/**
	 * 界面初始化完成后调用，子类覆盖时先调用 super
	 */
	protected void initView(Bundle savedInstanceState) {
		errorMessage.setText("");
		pinCodeField1.requestFocus();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.app_passcode_keyboard;
	}

	@Override
	protected void findViewById() {
		topMessage = (TextView) findViewById(R.id.top_message);
		errorMessage = (TextView) findViewById(R.id.error_message);
		pinCodeField1 = (EditText) findViewById(R.id.pincode_1);
		pinCodeField2 = (EditText) findViewById(R.id.pincode_2);
		pinCodeField3 = (EditText) findViewById(R.id.pincode_3);
		pinCodeField4 = (EditText) findViewById(R.id.pincode_4);
		pinCodeField5 = (EditText) findViewById(R.id.pincode_5);
		pinCodeField6 = (EditText) findViewById(R.id.pincode_6);
		pinCodeFields = new EditText[] { pinCodeField1, pinCodeField2, pinCodeField3, pinCodeField4, pinCodeField5,
				pinCodeField6 };
		tvSwipe = (TextView) findViewById(R.id.tv_swipe);
		// Unlike the keypad, tvSwipe is routed through BaseActivity.onClick to the subclass's
		// onClickEvent.
		tvSwipe.setOnClickListener(this);
		// 键盘按键不走 onClickEvent，子类的 onClickEvent 只处理自己的控件
		for (int i = 0; i < KEY_IDS.length; i++) {
			findViewById(KEY_IDS[i]).setOnClickListener(keyListener);
		}
		findViewById(R.id.button_erase).setOnClickListener(keyListener);
		// button_none also gets keyListener but matches neither branch, so tapping it changes
		// nothing.
		findViewById(R.id.button_none).setOnClickListener(keyListener);
	}

	private View.OnClickListener keyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.button_erase) {
				erase();
				return;
			}
			for (int i = 0; i < KEY_IDS.length; i++) {
				if (KEY_IDS[i] == v.getId()) {
					input(String.valueOf(i));
					return;
				}
			}
			// button_none 是空白键
		}
	};

	/**
	 * 把数字填入第一个空的密码框，填满六位时回调 onPinLockInserted()
	 */
	private void input(String digit) {
		// Fills the first empty field. With fields 1 and 2 filled, typing 7 sets field 3 and moves
		// focus to field 4. When all six are already full, the loop finds no slot and the digit is
		// dropped.
		for (int i = 0; i < pinCodeFields.length; i++) {
			if (pinCodeFields[i].getText().length() == 0) {
				pinCodeFields[i].setText(digit);
				if (i == pinCodeFields.length - 1) {
					onPinLockInserted();
				} else {
					pinCodeFields[i + 1].requestFocus();
				}
				return;
			}
		}
	}

	/**
	 * 删除最后输入的一位
	 */
	private void erase() {
		// Scans from the end, so erasing after three digits clears field 3 and puts focus there.
		// With every field empty nothing changes.
		for (int i = pinCodeFields.length - 1; i >= 0; i--) {
			if (pinCodeFields[i].getText().length() > 0) {
				pinCodeFields[i].setText("");
				pinCodeFields[i].requestFocus();
				return;
			}
		}
	}

	/**
	 * 清空六个密码框，焦点回到第一个
	 */
	protected void clearFields() {
		for (int i = 0; i < pinCodeFields.length; i++) {
			pinCodeFields[i].setText("");
		}
		pinCodeField1.requestFocus();
	}

	/**
	 * 六个密码框的内容
	 */
	protected String getPinCode() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pinCodeFields.length; i++) {
			sb.append(pinCodeFields[i].getText().toString());
		}
		return sb.toString();
	}

	/**
	 * 密码错误的提示。解锁模式下计入错误次数（PreferenceUtils 的 PassCodeError 存剩余次数，默认5），
	 * 次数用完记下当前时间，解锁界面在此后30分钟内拒绝输入，剩余次数恢复为5。
	 */
	protected void showPasswordError(int mode) {
		// Outside verify mode only the message is set and no attempt is counted.
		if (mode != PasscodeUnlockActivity.GESTURE_MODE_VERIFY) {
			errorMessage.setText(R.string.passcode_wrong_passcode);
			return;
		}
		PreferenceUtils pref = PreferenceUtils.getInstance(this);
		// Counts down from the stored value. A stored 5 becomes 4 and the message shows 4. A
		// stored 1 becomes 0, which records the lock time and resets the counter to
		// MAX_ERROR_COUNT.
		int left = pref.getPassCodeError() - 1;
		if (left <= 0) {
			pref.setPassCodeTime(System.currentTimeMillis());
			pref.setPassCodeError(MAX_ERROR_COUNT);
			errorMessage.setText(R.string.unlock_after_30);
		} else {
			pref.setPassCodeError(left);
			errorMessage.setText(getString(R.string.you_have) + left + getString(R.string.unlock_after_error_5_times));
		}
	}

	/**
	 * 六位密码输入完成
	 */
	protected abstract void onPinLockInserted();
}
