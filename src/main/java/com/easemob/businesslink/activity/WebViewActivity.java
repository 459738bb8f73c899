/*
 * Shows the terms page bundled in the app's assets in a WebView. The Back key first steps back
 * through links followed inside the page, and leaves the activity only when the page has no
 * history left.
 */
package com.easemob.businesslink.activity;

import android.view.View;
import android.webkit.WebView;

import com.easemob.businesslink.R;

/**
 * 使用条款页面（关于我们 → 使用条款），显示随应用打包的 assets/terms.html
 */
public class WebViewActivity extends BaseActivity {
	public static final String TERMS_URL = "file:///android_asset/terms.html";
	private WebView webView;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_web;
	}

	@Override
	protected void findViewById() {
		webView = (WebView) findViewById(R.id.webview);
	}

	@Override
	protected void setUpView() {
	}

	@Override
	protected void loadAndShowData() {
		webView.loadUrl(TERMS_URL);
	}

	@Override
	protected void onClickEvent(View v) {
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
