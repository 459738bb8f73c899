/*
 * Lets the signed-in user change the login password: onClickEvent checks the three fields locally,
 * ThreadModifyPwd shows a blocking progress dialog and starts a worker thread running runnable,
 * and runnable sends an HTTP PUT and reports back through mHandler with message 0 for success or 1
 * for failure. The current and new passwords reach the worker through the strCurrentPwd and
 * strNewPwd fields, so they must be set before the thread starts. On success the session is logged
 * out and LoginActivity is opened, so the user signs in again with the new password.
 */
package com.easemob.businesslink.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.user.EMUserManager;
import com.ixsarex.chat.EMChatConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改登录密码
 */
public class ModifyLoginPwdActivity extends BaseActivity {
	private static final String TAG = ModifyLoginPwdActivity.class.getSimpleName();
	private EditText etCurrentPwd;
	private EditText etNewPwd;
	private EditText etSecondPwd;
	private Button btnCommit;
	private Button leftButton;
	private Button rightButton;
	private TextView txtTitle;
	/**
	 * Written on the UI thread in onClickEvent just before ThreadModifyPwd, and read by runnable
	 * on the worker thread.
	 */
	private String strCurrentPwd;
	private String strNewPwd;
	private ProgressDialog dialog;
	/**
	 * Kept so that the back key in onKeyDown can interrupt the request thread.
	 */
	private Thread thread;

	@Override
	protected void findViewById() {
		etCurrentPwd = (EditText) findViewById(R.id.et_current_pwd);
		etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
		etSecondPwd = (EditText) findViewById(R.id.et_second_pwd);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		txtTitle = (TextView) findViewById(R.id.message_title);

		leftButton.setText(R.string.back);
		rightButton.setVisibility(View.GONE);
		txtTitle.setText(R.string.modify_login_pwd);
		etCurrentPwd.setTextColor(Color.BLACK);
		etNewPwd.setTextColor(Color.BLACK);
		etSecondPwd.setTextColor(Color.BLACK);
		etCurrentPwd.requestFocus();
	}

	@Override
	protected void setUpView() {
		btnCommit.setOnClickListener(this);
		leftButton.setOnClickListener(this);
	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.btn_commit:
			if (TextUtils.isEmpty(etCurrentPwd.getText())) {
				Toast.makeText(CTX, R.string.current_pwd_not_null, Toast.LENGTH_SHORT).show();
				etCurrentPwd.requestFocus();
				break;
			}

			if (TextUtils.isEmpty(etNewPwd.getText())) {
				Toast.makeText(CTX, R.string.new_pwd_not_null, Toast.LENGTH_SHORT).show();
				etNewPwd.requestFocus();
				break;
			}

			if (TextUtils.isEmpty(etSecondPwd.getText())) {
				Toast.makeText(CTX, R.string.entrue_pwd_not_null, Toast.LENGTH_SHORT).show();
				etSecondPwd.requestFocus();
				break;
			}

			strNewPwd = etNewPwd.getText().toString();
			String strSecondPwd = etSecondPwd.getText().toString();
			// A mismatch clears both new-password fields so the user retypes them together,
			// starting from the first one.
			if (!strNewPwd.equals(strSecondPwd)) {
				Toast.makeText(CTX, R.string.twice_input_not_match, Toast.LENGTH_SHORT).show();
				etNewPwd.setText("");
				etSecondPwd.setText("");
				etNewPwd.requestFocus();
				break;
			}
			strCurrentPwd = etCurrentPwd.getText().toString();
			// The typed current password is checked against the one held by the application before
			// any request is made, so a wrong value never reaches the server.
			String curPward = BusinesslinkApplication.getInstance().getPassword();
			if(!curPward.equals(strCurrentPwd)){
				ToastUtil.showTest(CTX, "当前密码不符！");
				return;
			}
			if(strCurrentPwd.equals(strNewPwd)){
				ToastUtil.showShort(CTX,R.string.new_old_pwd_cannot_same);
				return;
			}
			ThreadModifyPwd();
			break;
		default:
			break;
		}
	}

	/**
	 * Created as a field initializer, so it is bound to the main thread that constructs the
	 * activity; this lets the worker post results that are handled on the UI thread. The dialog is
	 * dismissed first for both outcomes.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null) {
				dialog.dismiss();
			}
			switch (msg.what) {
			case 0:
				// 修改密码成功后，跳转到登录界面重新登录
				Toast.makeText(CTX, R.string.pwd_modify_success, Toast.LENGTH_SHORT).show();
				BusinesslinkApplication.getInstance().logout();
				startActivity(new Intent(CTX, LoginActivity.class));
				finish();
				break;
			case 1:
				Toast.makeText(CTX, R.string.pwd_modify_fail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	private void ThreadModifyPwd() {
		// 信息提示
		dialog = new ProgressDialog(CTX);
		dialog.setTitle(R.string.info);
		dialog.setMessage(getString(R.string.procesing));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		thread = new Thread(runnable);
		thread.start();
	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Example: if the app key is "org#app", the first '#' becomes '/', and the REST base
			// URL is followed by org/app/users/<current user>/resetpwd.
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.REST_BASE_URL));
			sb.append(EMChatConfig.getInstance().APPKEY.replaceFirst("#", "/"));
			sb.append("/users/");
			sb.append(EMUserManager.getInstance().getCurrentUserName());
			sb.append("/resetpwd");

			String strUrl = sb.toString();
			// 组装参数
			JSONObject paramJson = new JSONObject();
			try {
				paramJson.put("oldPassword", strCurrentPwd);
				paramJson.put("newPassword", strNewPwd);
			} catch (JSONException e1) {
				SMTLog.e(TAG, e1.getMessage());
			}

			try {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				Map<String, Object> result = ApacheHttpClient.httpPut(strUrl, paramJson.toString(), headers);
				// The result map's "boolean" entry chooses the message. A missing entry fails when
				// it is unboxed and, like any thrown exception, ends in the catch, which sends
				// failure message 1.
				boolean isSucess = (Boolean) result.get("boolean");
				if (isSucess) {
					mHandler.sendEmptyMessage(0);
				} else {
					SMTLog.e(TAG, result.get("result").toString());
					mHandler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				SMTLog.e(TAG, e.getMessage());
				mHandler.sendEmptyMessage(1);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Back dismisses a showing progress dialog and interrupts the worker, then closes the
		// activity in every case. Returning false after super.onKeyDown reports the event as
		// unhandled.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			if (dialog!=null && dialog.isShowing()) {
				dialog.dismiss();
				if (thread != null) {
					thread.interrupt();
					thread = null;
				}
			}
			finish();
		}
		return false;
	}

	@Override
	protected int getContentViewID() {
		return R.layout.modify_pwd_activity;
	}
}
