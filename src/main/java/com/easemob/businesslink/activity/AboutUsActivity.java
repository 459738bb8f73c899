/*
 * Shows an about screen with a phone number, a website link, a terms-of-use link and the app's
 * version name. findViewById binds the four text views that setUpView then uses, so it must run
 * first. Taps are routed by view id to a call, a browser or WebViewActivity.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.easemob.businesslink.R;

public class AboutUsActivity extends BaseActivity {
	private TextView tellTextView;
	private TextView siteTextView;
	private TextView versionTextView;
	private TextView termsofuseTextView;

	@Override
	protected int getContentViewID() {
		return R.layout.about_us;
	}

	@Override
	protected void findViewById() {
		tellTextView = (TextView) this.findViewById(R.id.tell);
		siteTextView = (TextView) this.findViewById(R.id.site);
		versionTextView = (TextView) this.findViewById(R.id.tv_version);
		termsofuseTextView = (TextView) this.findViewById(R.id.terms_of_use);

	}

	@Override
	protected void setUpView() {
		tellTextView.setOnClickListener(this);
		siteTextView.setOnClickListener(this);
		termsofuseTextView.setOnClickListener(this);

		// Any failure while reading the version is swallowed and leaves this empty, which hides
		// the version line instead of crashing.
		String versionName = "";
		try {
			versionName = getVersionName();
		} catch (Exception e) {
		}
		if (!TextUtils.isEmpty(versionName)) {
			versionTextView.setText(new StringBuilder()
					.append(getString(R.string.aboutUsActivity_version))
					.append(versionName).toString());
		} else {
			// INVISIBLE keeps the view's layout space, so the surrounding views don't shift.
			versionTextView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.tell:
			// ACTION_CALL dials immediately rather than opening the dialer, which needs the
			// CALL_PHONE permission.
			startActivity(new Intent(Intent.ACTION_CALL, Uri
					.parse("tel:5550100")));
			break;

		case R.id.site:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://site.example")));
			break;
		case R.id.terms_of_use:
			startActivity(new Intent(CTX, WebViewActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadAndShowData() {
		
	}

	/**
	 * 获取当前程序的版本名
	 */
	private String getVersionName() throws Exception {

		PackageManager packageManager = getPackageManager();
		// Flags of 0 request no extra package details. A null versionName is treated as empty by
		// isEmpty.
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}
	
	public void back(View v){
		finish();
	}
}
