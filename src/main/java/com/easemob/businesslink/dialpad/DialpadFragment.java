/*
 * Builds a phone keypad whose twelve keys are set up from parallel arrays indexed the same way.
 * Every edit goes through digits.setText, and the TextWatcher passes each new text to the host
 * activity if it implements OnDialpadFragmentStateChangedListener. The dial button passes a
 * non-empty number to CommonUtils.AutoCallPhone. The keypad-down button and a tap on the digits
 * hide or show the key grid.
 */
package com.easemob.businesslink.dialpad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.CommonUtils;

/**
 * 拨号盘：按键把字符加到号码后面，删除键删去最后一位（长按清空）。号码每次改变都通知宿主Activity，
 * 宿主须实现OnDialpadFragmentStateChangedListener。
 */
public class DialpadFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * 宿主Activity实现，号码改变时被调用
	 */
	public interface OnDialpadFragmentStateChangedListener {
		void onDialpadFragmentStateChanged(String digits);
	}

	/**
	 * Index i here pairs with index i of KEY_NUMBERS, KEY_LETTERS and KEY_CHARS, so all four must
	 * keep the same length and order.
	 */
	private static final int[] KEY_IDS = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
			R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound };
	private static final int[] KEY_NUMBERS = { R.string.dialpad_1_number, R.string.dialpad_2_number,
			R.string.dialpad_3_number, R.string.dialpad_4_number, R.string.dialpad_5_number,
			R.string.dialpad_6_number, R.string.dialpad_7_number, R.string.dialpad_8_number,
			R.string.dialpad_9_number, R.string.dialpad_star_number, R.string.dialpad_0_number,
			R.string.dialpad_pound_number };
	private static final int[] KEY_LETTERS = { R.string.dialpad_1_letters, R.string.dialpad_2_letters,
			R.string.dialpad_3_letters, R.string.dialpad_4_letters, R.string.dialpad_5_letters,
			R.string.dialpad_6_letters, R.string.dialpad_7_letters, R.string.dialpad_8_letters,
			R.string.dialpad_9_letters, R.string.dialpad_star_letters, R.string.dialpad_0_letters,
			R.string.dialpad_pound_letters };
	/** 各键输入的字符，与KEY_IDS一一对应 */
	private static final String KEY_CHARS = "123456789*0#";

	private TextView digits;
	private View dialpad;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialpad_fragment, container, false);
		digits = (TextView) view.findViewById(R.id.digits);
		dialpad = view.findViewById(R.id.dialpad);

		for (int i = 0; i < KEY_IDS.length; i++) {
			View key = view.findViewById(KEY_IDS[i]);
			((TextView) key.findViewById(R.id.dialpad_key_number)).setText(KEY_NUMBERS[i]);
			TextView letters = (TextView) key.findViewById(R.id.dialpad_key_letters);
			// Some key layouts have no letters view, so a missing one is skipped.
			if (letters != null) {
				letters.setText(KEY_LETTERS[i]);
			}
			key.setOnClickListener(this);
		}

		View deleteButton = view.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(this);
		deleteButton.setOnLongClickListener(this);
		view.findViewById(R.id.btnKeypadDown).setOnClickListener(this);
		view.findViewById(R.id.dialButton).setOnClickListener(this);
		digits.setOnClickListener(this);

		digits.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Guarded with instanceof, so a host that does not implement the listener just
				// gets no callbacks.
				if (getActivity() instanceof OnDialpadFragmentStateChangedListener) {
					((OnDialpadFragmentStateChangedListener) getActivity()).onDialpadFragmentStateChanged(s.toString());
				}
			}
		});
		return view;
	}

	@Override
	public void onClick(View v) {
		String number = digits.getText().toString();
		switch (v.getId()) {
		case R.id.deleteButton:
			// Skipped on an empty number because substring(0, -1) would throw.
			if (number.length() > 0) {
				digits.setText(number.substring(0, number.length() - 1));
			}
			break;
		case R.id.btnKeypadDown:
			// 收起或展开按键
			dialpad.setVisibility(dialpad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.digits:
			dialpad.setVisibility(View.VISIBLE);
			break;
		case R.id.dialButton:
			if (!TextUtils.isEmpty(number)) {
				CommonUtils.AutoCallPhone(getActivity(), number);
			}
			break;
		default:
			// Any other id is matched against KEY_IDS; for example, R.id.star is index 9, so
			// KEY_CHARS gives "*" to append. An id not in the table leaves the number unchanged.
			for (int i = 0; i < KEY_IDS.length; i++) {
				if (v.getId() == KEY_IDS[i]) {
					digits.setText(number + KEY_CHARS.charAt(i));
					break;
				}
			}
			break;
		}
	}

	/**
	 * 长按删除键清空号码
	 */
	@Override
	public boolean onLongClick(View v) {
		digits.setText("");
		// Returning true consumes the long press, so the short click that deletes one character
		// does not also fire.
		return true;
	}
}
