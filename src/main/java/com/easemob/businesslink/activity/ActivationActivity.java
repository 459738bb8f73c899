/*
 * Collects the phone number, SMS code, password and an optional key-device choice, then talks to
 * the account server through post. post builds a flat JSON body from key/value pairs and returns
 * the parsed reply, or null on any error. getVerifyCode starts the resend countdown before its
 * request and rolls it back on failure. activate sends the activation request and, for the
 * soft-certificate type, saves the returned certificate on a worker thread. It then stores
 * preferences and opens login on the UI thread.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.Constant;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 激活：用手机号、短信验证码和密码把本机绑定到帐号，并选择密钥设备（SD卡密钥、NFC卡，不选则用软证书）
 * 激活后记下激活状态、用户名和设备类型，进入登录界面
 */
public class ActivationActivity extends BaseActivity {
	private static final String TAG = "ActivationActivity";
	private static final int REQUEST_CODE_DEVICE = 1;
	/** 软证书方式 */
	private static final int DEVICE_TYPE_SOFT_CERT = 5;

	private EditText phoneNumber;
	private EditText verificationCode;
	private EditText password;
	private Button getCode;
	private TextView deviceInfo;
	private CheckBox agree;
	/**
	 * Starts as the soft-certificate type and is replaced only by a device-list result. It is sent
	 * with the activation request and saved on success.
	 */
	private int deviceType = DEVICE_TYPE_SOFT_CERT;
	private CountDownTimer countDownTimer;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_activation;
	}

	@Override
	protected void findViewById() {
		phoneNumber = (EditText) findViewById(R.id.phone_number);
		verificationCode = (EditText) findViewById(R.id.verification_code);
		password = (EditText) findViewById(R.id.et_password);
		getCode = (Button) findViewById(R.id.btn_get_code);
		deviceInfo = (TextView) findViewById(R.id.tv_activation_device_info);
		agree = (CheckBox) findViewById(R.id.cb_agree);
		// Called during onCreate, before the first onResume, so this screen does not start the
		// app-lock check.
		setVerify(false);
	}

	@Override
	protected void setUpView() {
		getCode.setOnClickListener(this);
		findViewById(R.id.rl_activation_select_device_type).setOnClickListener(this);
		findViewById(R.id.btn_activation).setOnClickListener(this);
		findViewById(R.id.ll_use_term).setOnClickListener(this);
		deviceInfo.setText(R.string.device_type_info);
		// Counts 60 s in 1 s ticks. With 42 s left the button shows 42, a quote mark and the
		// resend text, and it stays disabled until onFinish re-enables it.
		countDownTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				getCode.setText(millisUntilFinished / 1000 + "\"" + getString(R.string.reget_verify_code));
				getCode.setEnabled(false);
			}

			@Override
			public void onFinish() {
				getCode.setEnabled(true);
				getCode.setText(R.string.reget_verify_code);
			}
		};
	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_get_code:
			getVerifyCode();
			break;
		case R.id.rl_activation_select_device_type:
			startActivityForResult(new Intent(this, DeviceSelectListActivity.class), REQUEST_CODE_DEVICE);
			break;
		case R.id.ll_use_term:
			startActivity(new Intent(this, WebViewActivity.class));
			break;
		case R.id.btn_activation:
			activate();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_DEVICE && resultCode == RESULT_OK) {
			// The type comes back as a string. 2 shows the NFC text; any other value shows the
			// SD-key text.
			deviceType = Integer.parseInt(data.getStringExtra("device_type"));
			deviceInfo.setText(deviceType == 2 ? R.string.device_nfc : R.string.device_sdkey);
		}
	}

	/** 手机号有效时返回它，否则提示并返回null */
	private String checkedPhone() {
		String phone = phoneNumber.getText().toString().trim();
		// Checks run in the order network, empty, format, so only the first failing check is
		// toasted.
		if (!CommonUtils.isNetWorkConnected(this)) {
			ToastUtil.showShort(this, R.string.network_not_connection);
		} else if (TextUtils.isEmpty(phone)) {
			ToastUtil.showShort(this, R.string.phone_number_not_null);
		} else if (!CommonUtils.isMobileNO(phone)) {
			ToastUtil.showShort(this, R.string.phonenumber_is_fail);
		} else {
			return phone;
		}
		return null;
	}

	private void getVerifyCode() {
		final String phone = checkedPhone();
		if (phone == null) {
			return;
		}
		// The countdown starts before the request so its ticks disable the button, which stops
		// repeated sends while the request runs.
		countDownTimer.start();
		new Thread() {
			public void run() {
				final JSONObject reply = post("verifycode", "phone", phone);
				runOnUiThread(new Runnable() {
					public void run() {
						// Success means a reply exists and has no error key; null means the
						// request or JSON parsing threw.
						if (reply != null && !reply.has("error")) {
							ToastUtil.showShort(CTX, R.string.get_success_verify_code_tips);
						} else {
							// cancel stops further ticks, and calling onFinish by hand restores
							// the button text and enabled state at once instead of after 60 s.
							countDownTimer.cancel();
							countDownTimer.onFinish();
							ToastUtil.showShort(CTX, R.string.reget_verify_code_fail);
						}
					}
				});
			}
		}.start();
	}

	private void activate() {
		final String phone = checkedPhone();
		if (phone == null) {
			return;
		}
		final String code = verificationCode.getText().toString().trim();
		final String pwd = password.getText().toString();
		if (TextUtils.isEmpty(code)) {
			ToastUtil.showShort(this, R.string.verification_code_not_null);
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showShort(this, R.string.password_not_null);
			return;
		}
		if (!agree.isChecked()) {
			ToastUtil.showShort(this, R.string.not_agree_user_term);
			return;
		}
		new Thread() {
			public void run() {
				final JSONObject reply = post("activation", "phone", phone, "code", code, "password", pwd,
						"deviceType", String.valueOf(deviceType));
				final boolean activated = reply != null && !reply.has("error");
				// The certificate is written on this worker thread before any UI work. For other
				// device types saveSoftCert returns true immediately.
				final boolean saved = activated && saveSoftCert(reply);
				runOnUiThread(new Runnable() {
					public void run() {
						if (!activated) {
							ToastUtil.showShort(CTX, reply == null ? getString(R.string.activation_fail)
									: getString(R.string.activation_fail) + ": " + reply.optString("error_description"));
							return;
						}
						if (!saved) {
							ToastUtil.showShort(CTX, R.string.download_soft_cert_fail);
							return;
						}
						// The device type, activation flag and user name are saved only after both
						// activation and certificate saving succeed, so a failed save leaves the
						// app not marked as activated.
						PreferenceUtils.getInstance(CTX).setDeviceType(deviceType);
						PreferenceUtils.getInstance(CTX).setIsActivation(true);
						mApplication.setUserName(phone);
						startActivity(new Intent(CTX, LoginActivity.class));
						finish();
					}
				});
			}
		}.start();
	}

	/** 软证书方式：把服务器签发的证书存到应用目录，文件名（去掉扩展名）即证书密码 */
	private boolean saveSoftCert(JSONObject reply) {
		if (deviceType != DEVICE_TYPE_SOFT_CERT) {
			return true;
		}
		String name = reply.optString("softCertName");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(getFilesDir(), name));
			// The certificate arrives Base64-encoded. getString throws when softCert is absent,
			// which lands in the catch and reports failure.
			out.write(Base64.decode(reply.getString("softCert"), Base64.DEFAULT));
			PreferenceUtils.getInstance(this).setSoftCertFileName(name);
			Constant.SOFT_CERT_FILE_NAME = name;
			return true;
		} catch (Exception e) {
			SMTLog.e(TAG, e.getMessage());
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** 以JSON提交给帐号服务器，返回应答；网络错误时返回null */
	private JSONObject post(String path, String... keyValues) {
		try {
			JSONObject body = new JSONObject();
			// Arguments alternate key then value: post("x", "phone", p) sends {"phone": p}. An odd
			// count makes keyValues[i + 1] throw, and the catch turns that into null.
			for (int i = 0; i < keyValues.length; i += 2) {
				body.put(keyValues[i], keyValues[i + 1]);
			}
			// A reply that is not a JSON object makes the constructor throw, which also yields
			// null.
			return new JSONObject(ApacheHttpClient.httpPost(CommonUtils.getRestBaseUrl(this) + path, body.toString(), null));
		} catch (Exception e) {
			SMTLog.e(TAG, e.getMessage());
			return null;
		}
	}
}
