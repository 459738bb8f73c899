/*
 * Shows a confirmation screen and returns the user's choice to the caller as the activity result.
 * The launching intent selects the message. With "isSingleMsg" set, the "position" extra is read
 * and echoed back on confirm, so the caller knows which entry the answer is about.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.easemob.businesslink.R;

public class ConfirmDialog extends Activity{

	// 是否删除单挑
	private boolean isSingleMsg = false;
	// 是否清空通话记录
	private boolean isClear = false;
	// 删除通话记录 的position
	private int position = -1;
	private TextView tvMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog2);
		isSingleMsg = getIntent().getBooleanExtra("isSingleMsg", false);
		isClear = getIntent().getBooleanExtra("clear", false);
		tvMsg = (TextView) findViewById(R.id.msg);
		if (isSingleMsg) {
			position = getIntent().getIntExtra("position",-1);
			tvMsg.setText(R.string.clear_single_msg);
		}
		// This is checked after the single-message case, so when both flags are true the clear-all
		// text is the one shown.
		if (isClear) {
			tvMsg.setText(R.string.clear_all_list);
		}
	}
	
	/**
	 * Confirming returns RESULT_OK. For a single message it reuses the launching intent, so that
	 * intent's extras come back together with the position.
	 */
	public void ok(View v) {
		if (isSingleMsg) {
			Intent intent = getIntent();
			intent.putExtra("position", position);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}

	/**
	 * Finishes without calling setResult, so the caller receives RESULT_CANCELED.
	 */
	public void cancel(View v) {
		finish();
	}
	
	/**
	 * Any touch that reaches the activity without being consumed by a view closes it, the same way
	 * cancel does.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}
