/*
 * Dialog-style activity driven entirely by intent extras. A missing title keeps the layout's title
 * and a missing msg hides the message. The cancel button shows only when cancel is true, and the
 * input only when editTextShow is true, with hint prefilled as editable text. ok echoes the
 * caller's position back, so a list caller knows which row the answer belongs to.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.businesslink.R;

/**
 * 应用自己的对话框：提示信息、可选的标题、取消按钮和输入框
 * extras: msg, title, cancel, editTextShow, hint, position
 * 确定时返回RESULT_OK，带回 edittext 和 position
 */
public class AlertDialog extends Activity {
	private EditText editText;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		TextView titleView = (TextView) findViewById(R.id.title);
		TextView msgView = (TextView) findViewById(R.id.alert_message);
		editText = (EditText) findViewById(R.id.edit);
		String title = getIntent().getStringExtra("title");
		String msg = getIntent().getStringExtra("msg");
		// -1 when the caller sends no position.
		position = getIntent().getIntExtra("position", -1);
		if (title != null) {
			titleView.setText(title);
		}
		if (msg != null) {
			msgView.setText(msg);
		} else {
			msgView.setVisibility(View.GONE);
		}
		if (!getIntent().getBooleanExtra("cancel", false)) {
			findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		}
		if (getIntent().getBooleanExtra("editTextShow", false)) {
			editText.setVisibility(View.VISIBLE);
			String hint = getIntent().getStringExtra("hint");
			if (hint != null) {
				editText.setText(hint);
				// Puts the cursor after the prefilled text; a hint of length 4 places it at index
				// 4.
				editText.setSelection(hint.length());
			}
		}
	}

	public void ok(View view) {
		setResult(RESULT_OK, new Intent().putExtra("position", position)
				.putExtra("edittext", editText.getText().toString()));
		finish();
	}

	public void cancel(View view) {
		finish();
	}
}
