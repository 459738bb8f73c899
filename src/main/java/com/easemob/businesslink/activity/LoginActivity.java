/*
 * Drives the login screen: login() hides the keyboard, checks the network, the typed phone number
 * and password, that the number equals the user name the application holds, and, for device types
 * 1 and 5, that the SMT API exists and returns subject info, before calling EMUserManager.login
 * with a callback. On success the callback reports device info on a background thread, reads the
 * subject info again and compares it with the profile's "pinCode" for those device types, then
 * stores the local user and password and opens MainActivity. Failures open the AlertDialog
 * activity with a message chosen by exception type. setUpView reads phone_number and getCode, so
 * findViewById must have assigned them first.
 */
package com.easemob.businesslink.activity;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.callbacks.LoginCallBack;
import com.quatetix.smt.exception.SMTException;
import com.ixsarex.exceptions.EMAuthenticationException;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.exceptions.EaseMobException;

public class LoginActivity extends BaseActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	private EditText phone_number, et_password;
	private Button getCode;

	private Button leftButton, rightButton;

	private TextView txtTitle;
	private ProgressDialog progressDialog;
	private InputMethodManager manager;
	private CountDownTimer countDownTimer;

	/**
	 * 隐藏软键盘
	 */
	private void hideKeyboard() {
		// The keyboard is left alone when the window's soft input mode is the hidden state. With
		// no focused view there is no window token, so nothing is hidden.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void login(View view) {
		// Keyboard errors are swallowed so they never stop the login attempt.
		try {
			hideKeyboard();
		} catch (Exception e) {

		}

		// Each failed check below shows a message and returns before the progress dialog opens, so
		// no login request is sent.
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);
			return;
		}

		final String username = phone_number.getText().toString();
		final String password = et_password.getText().toString();

		if (TextUtils.isEmpty(username)) {
			ToastUtil.showShort(CTX, R.string.phone_number_not_null);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showShort(CTX, R.string.password_not_null);
			return;
		}
		if (!CommonUtils.isMobileNO(username)) {
			ToastUtil.showShort(CTX, R.string.phonenumber_is_fail);
			return;
		}

		// Only the user name the application already holds can log in. If that name is null,
		// equals returns false and every attempt stops here.
		if(!username.equals(BusinesslinkApplication.getInstance().getUserName())) {
			ToastUtil.showShort(CTX, R.string.username_nomatch_cert);
			return;
		}

		// Device types 1 and 5 both need the SMT API and a readable subject. They differ in the
		// message shown when the API is missing and in what is caught: type 1 catches only
		// SMTException, type 5 catches any Exception. The split result is only logged here.
		if(PreferenceUtils.getInstance(getApplicationContext()).getDeviceType() == Integer.valueOf("1")) {
			if(BusinesslinkApplication.getInstance().getSMTApi() == null) {
				new Builder(this).setTitle(R.string.info).setMessage(R.string.verify_sdkey_fail).setPositiveButton(R.string.entrue, null).show();

				return;
			}

			try {
				String sub = BusinesslinkApplication.getInstance().getSMTApi().SMT_GetSubjectInfo();
				SMTLog.d(TAG, sub);

				String strs[] = null;
				if(!TextUtils.isEmpty(sub)) {
					strs = sub.split(";");
					SMTLog.d("###", "strs:" + strs.toString());
				}
			} catch (SMTException e) {
				new Builder(this).setTitle(R.string.info).setMessage(R.string.getsubjectinfo_fail).setPositiveButton(R.string.entrue, null).show();

				return;
			}
		} else if(PreferenceUtils.getInstance(getApplicationContext()).getDeviceType() == 5) {
			if(BusinesslinkApplication.getInstance().getSMTApi() == null) {
				new Builder(this).setTitle(R.string.info).setMessage(R.string.getCertInfo_fail).setPositiveButton(R.string.entrue, null).show();

				return;
			}

			try {
				String sub = BusinesslinkApplication.getInstance().getSMTApi().SMT_GetSubjectInfo();
				SMTLog.d(TAG, sub);

				String strs[] = null;
				if(!TextUtils.isEmpty(sub)) {
					strs = sub.split(";");
					SMTLog.d("###", "strs:" + strs.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				new Builder(this).setTitle(R.string.info).setMessage(R.string.getCertInfo_fail).setPositiveButton(R.string.entrue, null).show();

				return;
			}
		}

		// 显示进度提示框
		showLoginDialog();

		// The name is stored before the server answers, so it is kept even when login fails, and
		// onResume refills the field with it.
		BusinesslinkApplication.getInstance().setUserName(username);
		EMUserManager.getInstance().login(username, password, new LoginCallBack() {
			@Override
			public void onSuccess(Object profile) {
				// 收到设备信息上报给服务器
				new Thread() {
					@Override
					public void run() {
						// The flag is written with commit, which blocks, before the device info is
						// reported, all on this separate thread.
						if(!TextUtils.isEmpty(username)) {
							// 保存首次上报标志
							PreferenceManager.getDefaultSharedPreferences(CTX).edit().putBoolean("deviceFix", true).commit();

							// 设备信息上报
							CommonUtils.fixInfo2Server(LoginActivity.this, username);
						}
					}
				}.start();

				// The dialog is closed before the pin check, so a pin failure leaves the screen
				// with no dialog.
				closeLogingDialog();

				// The subject is read again here. If it is empty, strs stays null and the check
				// below treats that as a mismatch.
				if(PreferenceUtils.getInstance(getApplicationContext()).getDeviceType() == Integer.valueOf("1")
						|| (PreferenceUtils.getInstance(getApplicationContext()).getDeviceType() == 5)) {
					// 验证pin码
					String strs[] = null;
					try {
						String sub = BusinesslinkApplication.getInstance().getSMTApi().SMT_GetSubjectInfo();
                        SMTLog.d(TAG, sub);

                        if(!TextUtils.isEmpty(sub)) {
                        	strs = sub.split(";");
                        	SMTLog.d("###", "strs:" + strs.toString());
                        }
                    } catch (SMTException e) {
                    	new Builder(LoginActivity.this).setTitle(R.string.info).setMessage(R.string.getsubjectinfo_fail).setPositiveButton(R.string.entrue, null).show();

                        return;
                    }

					// On a pin mismatch, an empty subject or a missing "pinCode" property, the user
					// stays on this screen: the local user is not updated, the password is not stored
					// and there is no navigation.
					try {
						String pincode = ((EMUser) profile).getStringProperty("pinCode");

						// The first ';'-separated field of the subject must equal the profile's
						// pinCode. For example, the subject "123;x" gives strs[0] "123", which a
						// pinCode of "123" matches.
						if(strs == null || !pincode.equals(strs[0])) {
							// The toast is posted with runOnUiThread so it runs on the main thread
							// whichever thread runs the callback.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtil.showShort(getApplicationContext(), getString(R.string.verify_pincode_fail));
								}
							});

							return;
						}
					} catch (EMResourceNotExistException e) {
						SMTLog.e("##", "EMResourceNotExistException");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showShort(getApplicationContext(), getString(R.string.verify_pincode_fail));
							}
						});

						return;
					}
				}

				// Failures in updateLocalUser are swallowed, and the password is still stored and
				// navigation still happens.
				if(profile != null) {
					try {
						EMUserManager.getInstance().updateLocalUser((EMUser) profile);
					} catch (Exception e) {
					}

				}
				BusinesslinkApplication.getInstance().setPassword(password);

				// 登陆跳转
				Intent intent = new Intent(LoginActivity.this, MainActivity.class).putExtra("loggedin", true);
				// The "loggedin" extra is set to true. Finishing ends this screen, so Back from
				// MainActivity does not return here.
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(EaseMobException cause) {
				SMTLog.e(TAG,"login: " + cause.getMessage());
				closeLogingDialog();

				// Authentication and network causes get their own text. Resource-not-exist and any
				// other cause share login_failuer_toast.
				if (cause instanceof EMAuthenticationException) {
					startActivity(new Intent(LoginActivity.this, AlertDialog.class).putExtra("msg", getString(R.string.login_failure) + ": "
							+ getString(R.string.login_failuer_pswerror)));
				} else if ((cause instanceof EMNetworkUnconnectedException)) {
					startActivity(new Intent(LoginActivity.this, AlertDialog.class).putExtra("msg", getString(R.string.login_failure) + ": "
							+ getString(R.string.login_failuer_network_unconnected)));
				} else if ((cause instanceof EMResourceNotExistException)) {
					startActivity(new Intent(LoginActivity.this, AlertDialog.class).putExtra("msg", getString(R.string.login_failure) + ": "
							+ getString(R.string.login_failuer_toast)));
				} else {
					startActivity(new Intent(LoginActivity.this, AlertDialog.class).putExtra("msg", getString(R.string.login_failure) + ": "
							+ getString(R.string.login_failuer_toast)));
				}
			}

			@Override
			public void onProgress(final String msg) {
				// Progress text from the login is posted to the UI thread. It relies on
				// progressDialog having been created by showLoginDialog just before the login
				// call.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(msg);
					}
				});
			}
		});
	}

	// 再打开此页面时初始号码
	@Override
	protected void onResume() {
		super.onResume();
		// Refills the number each time the screen is resumed and puts the cursor after the last
		// digit.
		if (BusinesslinkApplication.getInstance().getUserName() != null) {
			phone_number.setText(BusinesslinkApplication.getInstance().getUserName());
			Editable etext = phone_number.getText();
			phone_number.setSelection(etext.length());
		}
	}

	protected void showLoginDialog() {
		// The dialog is created once and reused on later logins. Only its creation is guarded by
		// isFinishing.
		if (!isFinishing() && progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.logining));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	protected void closeLogingDialog() {
		// Dismisses but keeps the instance so showLoginDialog can show it again.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_login;
	}

	@Override
	protected void findViewById() {
		phone_number = (EditText) findViewById(R.id.et_phone_number);
		et_password = (EditText) findViewById(R.id.et_password);
		getCode = (Button) findViewById(R.id.btn_get_code);

		leftButton = (Button)findViewById(R.id.left_button);
		rightButton = (Button)findViewById(R.id.right_button);
		txtTitle = (TextView)findViewById(R.id.message_title);

		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);

		txtTitle.setText(R.string.login);

		setVerify(false);
	}

	@Override
	protected void setUpView() {
		// hideKeyboard uses this manager. If it is not set yet, the exception that results is
		// caught in login.
		manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

		if (BusinesslinkApplication.getInstance().getUserName() != null) {
			phone_number.setText(BusinesslinkApplication.getInstance().getUserName());
		}
		Editable etext = phone_number.getText();
		phone_number.setSelection(etext.length());

		// Counts down 20 s in 1 s steps. millisUntilFinished / 1000 uses integer division, so 4800
		// ms shows as 4 before the resend text.
		countDownTimer = new CountDownTimer(20000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				getCode.setText(millisUntilFinished / 1000 + "\"" + getResources().getString(R.string.resend));
				// The button is disabled on each tick, so it can't be pressed again until onFinish
				// enables it.
				getCode.setEnabled(false);
			}

			@Override
			public void onFinish() {
				getCode.setEnabled(true);
				getCode.setText(R.string.resend);
			}
		};

		getCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				countDownTimer.start();
			}
		});
	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected void onClickEvent(View view) {

	}

}
