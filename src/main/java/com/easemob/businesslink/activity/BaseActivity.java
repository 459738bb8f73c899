/*
 * Template base for the app's screens. onCreate registers the activity with
 * BusinesslinkApplication and calls the subclass hooks in a fixed order. onClick forwards every
 * registered click to onClickEvent, and each user interaction stamps a last-touch time. onResume
 * starts the app-lock verification unless a subclass opted out. It also exposes the call device
 * from CCPHelper and a call helper that fetches a session key before opening the outgoing call
 * screen.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.almefen.voip.CCPHelper;
import com.almefen.voip.CallOutForSDCardActivity;
import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.hisun.phone.core.voice.Device;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.exception.SMTException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity基类
 * onCreate的顺序: CTX、mApplication → setContentView(getContentViewID()，为0时不设置) → findViewById → setUpView → loadAndShowData
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "BaseActivity";
	protected Activity CTX;
	protected BusinesslinkApplication mApplication;
	/** 本界面是否参与应用锁的定时验证 */
	private boolean isVerify = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// CTX and mApplication are set before the hooks run, so subclass findViewById and
		// setUpView can use them.
		CTX = this;
		mApplication = (BusinesslinkApplication) getApplication();
		// Paired with removeActivity in onDestroy; a subclass that overrides onDestroy must call
		// super or the entry stays registered.
		BusinesslinkApplication.addActivity(this);
		if (getContentViewID() != 0) {
			setContentView(getContentViewID());
		}
		findViewById();
		setUpView();
		loadAndShowData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isVerify) {
			mApplication.startVerify();
		}
	}

	@Override
	protected void onDestroy() {
		BusinesslinkApplication.removeActivity(this);
		super.onDestroy();
	}

	protected abstract int getContentViewID();

	protected abstract void findViewById();

	protected abstract void setUpView();

	protected void loadAndShowData() {
	}

	protected abstract void onClickEvent(View v);

	@Override
	public void onClick(View v) {
		onClickEvent(v);
	}

	@Override
	public void onUserInteraction() {
		// Android calls this for each key, touch or trackball event before dispatch, so every
		// screen based on this class feeds the lock timer.
		mApplication.setLastTouchTime();
	}

	protected void setVerify(boolean verify) {
		isVerify = verify;
	}

	protected void showBaseToast(int resId) {
		ToastUtil.showShort(this, resId);
	}

	public String getJSONString(JSONObject obj, String name) {
		// A missing key or a failed getString both return the initial value instead of throwing.
		String value = "";
		if (obj.has(name)) {
			try {
				value = obj.getString(name);
			} catch (JSONException e) {
				SMTLog.e(TAG, e.getMessage());
			}
		}
		return value;
	}

	protected Device getDeviceHelper() {
		return CCPHelper.getInstance().getDevice();
	}

	protected boolean checkeDeviceHelper() {
		return getDeviceHelper() != null;
	}

	/**
	 * SD卡密钥或软证书方式拨打加密电话：先在后台线程用双方的pinCode从密钥服务器取得本次通话的密钥
	 * （与来电方CallInForSDCardActivity相同，失败时重新向服务器取pinCode再试一次），再进入呼出界面
	 */
	public void call(final Context ctx, final String fromMobile, final String toNumber) {
		final SMTApi smtApi = mApplication.getSMTApi();
		if (smtApi == null) {
			ToastUtil.showShort(ctx, R.string.cert_init_error);
			return;
		}
		new Thread() {
			public void run() {
				try {
					try {
						// The first attempt uses the pin codes the application already holds. An
						// SMTException retries once with codes fetched over the network, and a
						// second failure reaches the outer catch.
						smtApi.SMT_GetKey(1, mApplication.getUserPinCode(fromMobile), mApplication.getUserPinCode(toNumber));
					} catch (SMTException e) {
						smtApi.SMT_GetKey(1, mApplication.getUserPinCode(fromMobile, BusinesslinkApplication.GET_PINCODE_TYPE_NETWORK), mApplication.getUserPinCode(toNumber, BusinesslinkApplication.GET_PINCODE_TYPE_NETWORK));
					}
				} catch (SMTException e) {
					SMTLog.e(TAG, "SMT_GetKey: " + e.getErrMsg());
					runOnUiThread(new Runnable() {
						public void run() {
							ToastUtil.showShort(ctx, R.string.credit_card_failed);
						}
					});
					return;
				}
				// The outgoing call screen is started from the worker thread through ctx, and only
				// after the key was obtained.
				Intent intent = new Intent(ctx, CallOutForSDCardActivity.class);
				intent.putExtra(BusinesslinkApplication.VALUE_DIAL_MODE, BusinesslinkApplication.VALUE_DIAL_MODE_FREE);
				intent.putExtra(BusinesslinkApplication.VALUE_DIAL_VOIP_INPUT, toNumber);
				ctx.startActivity(intent);
			}
		}.start();
	}
}
