/*
 * NFC card-swipe screen with two modes chosen by the "callout" extra. With no number, it reads the
 * card's subject info and returns it to the caller. With a number, it gets a key for that number
 * and starts CallOutForSDCardActivity. setUpView reads the number, loops the swipe animation and
 * warns when NFC is unsupported or off. onNewIntent handles each new intent by passing it to
 * SMTFactory.
 */
package com.easemob.businesslink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUserManager;
import com.quatetix.smt.SMTFactory;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.exception.SMTException;
import com.quatetix.smt.nfc.NfcManager;
import com.almefen.voip.CallOutForSDCardActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Nfc刷卡页面
 */
public class SwipeCardCheckActivity extends BaseActivity {

	private NfcManager nfc;
	private Button btnCancel;
	private ImageView imgView;
	private AnimationDrawable _animaition;

	private Intent intent = null;
	/**
	 * From the "callout" extra; null or empty selects the read-info mode in onNewIntent, anything
	 * else the call mode.
	 */
	private String targetCallNumber;
	private SMTApi nfcApi = null;
	/**
	 * Set only after SMT_GetKey succeeds; once true, later intents are ignored in call mode so one
	 * swipe starts at most one call. Failures leave it false so the user can swipe again.
	 */
	private boolean isSwipeSuccess = false;

	@Override
	protected int getContentViewID() {
		return R.layout.swipe_card;
	}

	@Override
	protected void findViewById() {
		imgView = (ImageView) findViewById(R.id.swing_card);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		// onResume and onPause use nfc, so it must be set here first; imgView below comes from
		// findViewById, which has to run before this.
		nfc = new NfcManager(this);
		intent = this.getIntent();
		targetCallNumber = intent.getStringExtra("callout");

		imgView.setBackgroundResource(R.anim.anim_swipe_card);
		_animaition = (AnimationDrawable) imgView.getBackground();
		_animaition.setOneShot(false);
		_animaition.start();

		// Status 0 shows a message whose only button finishes the screen. Status 1 offers NFC
		// settings (then finishes) or dismissal with a toast that leaves the screen open. Any
		// other value shows no dialog.
		int nfcStatus = CommonUtils.getNFCStatus(CTX);
		if (nfcStatus == 0) {
			new AlertDialog.Builder(CTX).setMessage(R.string.not_support_nfc)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									finish();
								}
							}).show();
		} else if (nfcStatus == 1) {
			final Dialog swipeDialog = new Dialog(CTX, R.style.Swipe_Dialog);
			View view = LayoutInflater.from(CTX).inflate(R.layout.dialog_swipe_card,
					null);
			Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
			Button btnOk = (Button) view.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					swipeDialog.dismiss();
					startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
					finish();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					swipeDialog.dismiss();
					Toast.makeText(CTX, R.string.NFC_function_not_open_no_card, Toast.LENGTH_SHORT).show();
				}
			});
			swipeDialog.setContentView(view);
			swipeDialog.show();
		}
	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()){
			case R.id.btn_cancel:
				finish();
				break;
			default:
				break;

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		nfc.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		nfc.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Kept in the field because testGetInfo reads it; getIntent() still returns the launching
		// intent, which setResult sends back with "content".
		this.intent = intent;

		if (TextUtils.isEmpty(targetCallNumber)) {
			Map<String, Object> results = testGetInfo();
			// testGetInfo puts "result" on every path, so this unboxing never sees null.
			boolean isTrue = (boolean) results.get("result");
			if (isTrue) {
				String info = (String) results.get("content");
				setResult(RESULT_OK, getIntent().putExtra("content", info));
				finish();
			} else {
				Toast.makeText(SwipeCardCheckActivity.this, R.string.failed_please_agin,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (isSwipeSuccess) {
				return;
			}
			try {
				// Host and port come from string resources; a non-numeric port makes
				// Integer.valueOf throw, which the catch treats like any other setup failure.
				nfcApi = SMTFactory.getInstance(SwipeCardCheckActivity.this, intent,
						SwipeCardCheckActivity.this.getString(R.string.Encrypt_Host),
						Integer.valueOf(SwipeCardCheckActivity.this.getString(R.string.Encrypt_Port)));
			} catch (Exception e) {
				SMTLog.e("###", e.getMessage());
				isSwipeSuccess = false;
				Toast.makeText(CTX, R.string.credit_card_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			// Stored in the application-wide static before the key request, so it stays set even
			// if SMT_GetKey then fails.
			BusinesslinkApplication.nfcApi = nfcApi;
			try {
				// On SMTException the method returns before isSwipeSuccess is set, so the next
				// intent retries.
				nfcApi.SMT_GetKey(1, EMUserManager.getInstance().getCurrentUserName(), targetCallNumber);
			} catch (SMTException e) {
				SMTLog.e("###", e.getMessage());
				isSwipeSuccess = false;
				Toast.makeText(CTX, R.string.credit_card_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			isSwipeSuccess = true;
			Intent callIntent = new Intent(CTX, CallOutForSDCardActivity.class);
			callIntent.putExtra(BusinesslinkApplication.VALUE_DIAL_MODE, BusinesslinkApplication.VALUE_DIAL_MODE_FREE);
			callIntent.putExtra(BusinesslinkApplication.VALUE_DIAL_VOIP_INPUT, targetCallNumber);
			// The call screen starts with FLAG_ACTIVITY_NEW_TASK, and finish() removes this screen
			// from the back stack.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
			finish();
		}
	}

	/**
	 * "result" is false if SMTFactory.getInstance or SMT_GetSubjectInfo throws SMTException.
	 * Otherwise it is true and "content" holds the subject info. "content" is absent on failure.
	 */
	private Map<String, Object> testGetInfo() {

		SMTApi instance = null;
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			instance = SMTFactory.getInstance(
					SwipeCardCheckActivity.this,
					intent,
					SwipeCardCheckActivity.this
							.getString(R.string.Encrypt_Host),
					Integer.valueOf(SwipeCardCheckActivity.this
							.getString(R.string.Encrypt_Port)));

		} catch (SMTException e) {
			SMTLog.e("###", "smt getinstance fail :" + e.getMessage());
			results.put("result", false);
			return results;
		}

		String info = null;
		try {
			info = instance.SMT_GetSubjectInfo();
		} catch (SMTException e) {
			SMTLog.e("###", "SMT_GetSubjectInfo error:" + e.getErrCode()
					+ ";;;" + e.getMessage());
			results.put("result", false);
			return results;
		}
		results.put("result", true);
		results.put("content", info);
		return results;
	}

}
