/*
 * Shows toasts through one static Toast that is built on first use and reused afterwards, so each
 * call changes the text and duration of that same Toast before showing it. The String and
 * resource-id variants differ only in their duration, and showTest does the same as the String
 * version of showShort. Two helpers hand the call to the UI thread, one through an Activity and
 * one through a View's queue, so background threads can use them.
 */
package com.easemob.businesslink.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * UI工具类 Toast工具类
 * 
 */
public class ToastUtil {
	// 单例Toast
	static Toast mToast;

	/** 测试 */
	public static void showTest(Context context, String msg) {
		// Only the first caller's context builds the Toast; every later call just updates its text
		// and duration.
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/** 显示Toast短时间 */
	public static void showShort(Context context, int resid) {
		if (mToast == null) {
			mToast = Toast.makeText(context, resid, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(resid);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/** 显示Toast短时间 */
	public static void showShort(Context context, String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/** 显示Toast长时间 */
	public static void showLong(Context context, String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		} else {
			// The duration is set on every call because the shared Toast may still carry the short
			// duration from an earlier call.
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setText(msg);
		}
		mToast.show();
	}

	/** 显示Toast长时间 */
	public static void showLong(Context context, int resid) {
		if (mToast == null) {
			mToast = Toast.makeText(context, resid, Toast.LENGTH_LONG);
		} else {
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setText(resid);
		}
		mToast.show();
	}

	/**
	 * 从子线程showToast
	 * 
	 * @param act
	 * @param tips
	 */
	public static void showToast4Thread(final Activity act, final String tips) {
		// runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
		// posts it there, so the Toast is touched only on the UI thread.
		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showShort(act, tips);
			}
		});
	}

	public static void useViewShowToast(final View view, final String tips) {
		// View.post queues the Runnable on the UI thread, and the view's own context is used if
		// the shared Toast still has to be created.
		view.post(new Runnable() {
			@Override
			public void run() {
				showTest(view.getContext(), tips);
			}
		});
	}

}
