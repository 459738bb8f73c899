/*
 * Launch screen that waits 2.5 seconds, picks the next screen from stored flags, then finishes. On
 * the first showing ("isShowSplash" still true) it adds a shortcut and routes to login, the guide
 * or activation. With a remembered user name and password it opens MainActivity, going through
 * PasscodeUnlockActivity when the app lock is set. Otherwise it opens login or activation. The
 * passcode path finishes only when onActivityResult gets RESULT_OK for REQUEST_CODE_PASSCODE.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Window;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.ShortcutUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 首次进入软件启动界面
 *
 */
public class Splash extends Activity {

	static final String SHAREDPREFERENCES_NAME = "first_pref";

	private static final long SPLASH_DELAY_MILLIS = 3000;

	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	private static final int REQUEST_CODE_PASSCODE = 3;//应用锁

	/**
	 * Read from "isFirstIn" with a default of true and never written here; true sends GO_GUIDE,
	 * false sends GO_HOME.
	 */
	boolean isFirstIn = false;//判断是否为第一次登录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		//判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到主界面
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		isFirstIn = sp.getBoolean("isFirstIn", true);

		// Defaults to true, so a fresh install takes the first branch; that branch's runnable
		// writes false, so later launches take one of the other two.
		final boolean isFirst = sp.getBoolean("isShowSplash", true);

		if(isFirst){
			ShortcutUtil sc = new ShortcutUtil();
			sc.addShortcut(this);; //	创建快捷图标

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {


					// Cleared before any navigation so the next launch skips the shortcut creation
					// and this branch.
					sp.edit().putBoolean("isShowSplash", false).commit();

					//根据是否启用过激活码进入的不同的界面；如果未启用就进入到激活界面，如果激活过则进入到登录界面；
					if(PreferenceUtils.getInstance(getApplicationContext()).getIsActivation()){//启用过激活码，进入登录页面
						startActivity(new Intent(Splash.this, LoginActivity.class));
						Splash.this.finish();

					}else {//未启用过激活码，进入激活码页面
						//判断是否是第一次进入应用，如果不是就直接进入激活码页面，否则进入引导页面；
						if (!isFirstIn) {
							// The message is handled after this runnable returns, so after the
							// finish() below; GO_HOME opens ActivationActivity and GO_GUIDE opens
							// GuideActivity.
							mHandler.sendEmptyMessage(GO_HOME);
						} else{
							mHandler.sendEmptyMessage(GO_GUIDE);
						}
					}
					Splash.this.finish();
				}
			}, 2500L);

		}else if(BusinesslinkApplication.getInstance().getUserName() != null && BusinesslinkApplication.getInstance().getPassword() != null){
			//如果用户从首页或者历史记录直接登录界面，则先判断是否设置过应用锁
			//如果设置过，则判断是否有手势密码，如果有需要验证手势解锁以后跳转到主界面，否则验证输入密码
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					// With an app lock password set, IS_SHOW false opens the unlock screen and
					// keeps this activity alive for its result; true goes straight to
					// MainActivity.
					if(DefaultAppLock.getInstance(getApplication()).isPasswordLocked()){
						boolean show = ((BusinesslinkApplication)getApplication()).IS_SHOW;
						if(!show){
							//如果设置过手势密码，就先进入手势解锁界面
							Intent intent = new Intent(Splash.this, PasscodeUnlockActivity.class);
							intent.putExtra("mode", REQUEST_CODE_PASSCODE);
							startActivityForResult(intent, REQUEST_CODE_PASSCODE);
						}else{
							startActivity(new Intent(Splash.this, MainActivity.class).putExtra("loggedin", true));
							Splash.this.finish();
						}
					}else{
						startActivity(new Intent(Splash.this, MainActivity.class).putExtra("loggedin", true));
						Splash.this.finish();
					}
				}
			}, 2500L);
		}else{
			//如果用户从首页或者历史记录直接登录界面，则判断是否有激活码，如果有就直接进入登录界面，否则进入激活码界面
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {


					if(PreferenceUtils.getInstance(getApplicationContext()).getIsActivation()){//启用过激活码，进入登录页面
						startActivity(new Intent(Splash.this, LoginActivity.class));
					}else {
						startActivity(new Intent(Splash.this, ActivationActivity.class));
					}
					Splash.this.finish();
				}
			}, 2500L);
		}

	}

	/**
	 * Built while the activity is constructed on the main thread, so goHome and goGuide run on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//延迟后进入软件首页，判断是否过启用界面跳转到指定界面。
			case GO_HOME:
				goHome();
				break;

			case GO_GUIDE:
				goGuide();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 跳转到激活码界面
	 */
	private void goHome(){
		Intent intent = new Intent(Splash.this, ActivationActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 跳转到引导界面
	 */
	private void goGuide(){
		Intent intent = new Intent(Splash.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}

	//创建快捷方式
	private void addShortCut() {// 创建快捷方式
		// Broadcast for the legacy launcher: the shortcut is named after the app and launches
		// ACTION_MAIN aimed at this Splash activity.
		Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutintent.putExtra("duplicate", false);
		// 需要现实的名称
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// 快捷图片
		Parcelable icon = Intent.ShortcutIconResource.fromContext(Splash.this, R.drawable.ic_launcher);// 获取快捷键的图标
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 点击快捷图片，运行的程序主入口
		ComponentName comp = new ComponentName(getPackageName(), Splash.class
				.getName());
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
				Intent.ACTION_MAIN).setComponent(comp));
		// 发送广播
		Splash.this.sendBroadcast(shortcutintent);
	}

	// 是否存在桌面快捷图标
	public boolean hasShortCut(Context context) {
		boolean exist = false;
		// Matches favorites rows whose title equals the app name; exist becomes true only if a row
		// comes back, and a null cursor gives false.
		String url = "content://com.android.launcher2.settings/favorites?notify=true";
		ContentResolver resolver = context.getContentResolver();
		// 表名 Uri
		Cursor cursor = resolver.query(Uri.parse(url), null, "title=?",
				new String[] { context.getString(R.string.app_name) }, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				exist = true;
			}
			cursor.close();
		}
		return exist;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for the passcode request opens MainActivity; any other result leaves this
		// screen open with nothing scheduled.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_CODE_PASSCODE){
				startActivity(new Intent(this, MainActivity.class).putExtra("loggedin", true));
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same "SplashScreen" name.
		MobclickAgent.onPageStart("SplashScreen");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
	}
}
