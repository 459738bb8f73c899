/*
 * Base for fragments that inflate a layout, wire up their views and load server data off the main
 * thread, switching between loading, content and failure panels. onCreateView stores the inflater
 * and container for setViewLayout. onActivityCreated then finds the shared loading views and calls
 * findViewById and setUpView, in that order. getDataFromServer runs a listener's getData on a pool
 * thread and posts a code (1 data, 0 null, 2 no network) to a handler, which toggles the panels
 * and calls the DataCallback.
 */
package com.easemob.businesslink.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.NetUtil;
import com.easemob.businesslink.utils.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	/**
	 * Stays true until the first successful load. While true, loads use the full-screen loading
	 * and failure panels; after that, errors go to the callback with a message.
	 */
	protected boolean isNeedInitLoad = true;
	protected boolean isUpdate = false;

	protected LayoutInflater inflater;
	protected ViewGroup container;
	protected Bundle savedInstanceState;

	protected LinearLayout init_loading_layout;
	protected LinearLayout main_layout;
	protected LinearLayout fail_loaded_layout;
	protected Button failRefreshBtn;
	protected TextView failTextView;
	/**
	 * Set true by BaseTask when it starts and set false by BaseHandler when the result arrives.
	 */
	protected boolean isloading;

	public BusinesslinkApplication mApplication;

	private ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.container = container;
		this.inflater = inflater;
		// The inflater and container are stored first because subclasses read them from these
		// fields inside setViewLayout.
		return setViewLayout();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		mApplication = (BusinesslinkApplication) getActivity().getApplication();

		// Views are wired here rather than in onCreateView because getView() returns the root only
		// after onCreateView has returned.
		initView();
	}

	private void initView() {
		// The order matters: subclasses' setUpView uses the fields that findViewById assigned.
		findLoadView();
		findViewById();
		setUpView();

	}

	/**
	 * init view
	 * 
	 * @return the fragment's root view
	 */
	protected abstract View setViewLayout();

	/**
	 * get resource id
	 */
	protected abstract void findViewById();

	/**
	 * set view's listener ...
	 */
	protected abstract void setUpView();

	/**
	 * load and show data
	 */
	protected abstract void loadAndShowData();

	/**
	 * click event
	 * 
	 * @param view
	 */
	protected abstract void onClickEvent(View view);

	/**
	 * find the loading layout
	 */
	protected void findLoadView() {
		// Layouts without the shared loading panels are tolerated. Any exception is swallowed, so
		// fields assigned before the failing lookup keep their values and the rest stay null.
		try {
			init_loading_layout = (LinearLayout) getView().findViewById(
					R.id.init_loading);
			main_layout = (LinearLayout) getView()
					.findViewById(R.id.main_layout);
			fail_loaded_layout = (LinearLayout) getView().findViewById(
					R.id.fail_loaded);
			failRefreshBtn = (Button) getView().findViewById(
					R.id.btn_fail_refresh);
			failTextView = (TextView) getView().findViewById(R.id.tv_fail_text);
			failRefreshBtn.setOnClickListener(new flushListener());
		} catch (Exception e) {
		}

	}

	@Override
	public void onClick(View view) {
		onClickEvent(view);
	}

	/**
	 * get data from server
	 * 
	 * @param listener
	 * @param callBack
	 */

	protected void getDataFromServer(getServerDataListener listener,
			DataCallback callBack) {
		// Only the initial load swaps the content for the loading panel; later loads leave the
		// current content visible. The try block covers layouts that lack these panels.
		if (isNeedInitLoad) {
			try {
				hideLayout(main_layout);
				hideLayout(fail_loaded_layout);
				showLayout(init_loading_layout);
			} catch (Exception e) {
			}
		}
		// The handler binds to the calling thread's looper, so the caller must be on the main
		// thread, because handleMessage touches views.
		BaseHandler handler = new BaseHandler(getActivity(), callBack);
		BaseTask taskThread = new BaseTask(getActivity(), listener, handler);
		// The task runs on a pool thread, so the listener's getData must not touch views.
		threadPoolManager.addTask(taskThread);

	}

	/**
	 * get data task
	 * 
	 */
	class BaseTask implements Runnable {
		private Context context;
		private Handler handler;
		private getServerDataListener listener;

		public BaseTask(Context context, getServerDataListener listener,
				Handler handler) {
			this.context = context;
			this.handler = handler;
			this.listener = listener;
		}

		@Override
		public void run() {
			isloading = true;
			Object data = null;
			Message msg = new Message();
			// Without a network, getData is never called and the result is code 2 with no data.
			if (NetUtil.getInstance().hasNetwork(
					BusinesslinkApplication.getInstance())) {
				data = listener.getData();
				if (data != null) {
					// Code 1 means data arrived and 0 means getData returned null; getToastStr
					// turns 0 and 2 into messages.
					msg.what = 1;
				} else {
					msg.what = 0;
				}
				msg.obj = data;
				handler.sendMessage(msg);
			} else {
				msg.what = 2;
				msg.obj = data;
				handler.sendMessage(msg);
			}

		}

	}

	/**
	 * data request listener
	 * 
	 * 
	 */
	public interface getServerDataListener {
		/**
		 * get data
		 */
		public Object getData();

	}

	/**
	 * data receive listener
	 * 
	 * 
	 */
	public interface DataCallback<T> {
		/**
		 * get or load data and process the data
		 * 
		 * @param data
		 */
		public void processData(T data, String errMsg);

	}

	/**
	 * fragment handler
	 * 
	 * 
	 */
	class BaseHandler extends Handler {
		private Context context;
		private DataCallback callBack;

		public BaseHandler(Context context, DataCallback callBack) {
			this.context = context;
			this.callBack = callBack;
		}

		@Override
		public void handleMessage(Message msg) {
			isloading = false;
			if (isNeedInitLoad) {
				hideLayout(init_loading_layout);
			}
			// A success reveals the content and ends the initial phase, so later failures reach
			// the callback instead of the failure panel.
			if (msg.what == 1) {
				showLayout(main_layout);
				isNeedInitLoad = false;
				callBack.processData(msg.obj, null);
			} else {
				// Example: with no network on the first load, the failure panel shows the
				// no-network text and the callback is not called. The same failure after a success
				// calls processData(null, that text).
				if (isNeedInitLoad) {
					showLayout(fail_loaded_layout);
					failTextView.setText(getToastStr(msg.what));
				} else {
					callBack.processData(null, getToastStr(msg.what));
				}
			}
		}
	}

	private class flushListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// The retry button re-runs the subclass's load. If that load goes through
			// getDataFromServer, isNeedInitLoad is still true, so the loading panel shows again.
			loadAndShowData();
		}
	}

	protected void showLayout(View view) {
		view.setVisibility(View.VISIBLE);
	}

	protected void hideLayout(View view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * A missing key or a JSONException yields an empty string instead of an exception.
	 */
	public String getJSONString(JSONObject json, String key) {

		String str = "";
		if (json.has(key)) {
			try {
				str = json.getString(key);
			} catch (JSONException e) {
			}
		}
		return str;
	}

	private CountDownTimer timer;
	private PopupWindow popupWindow;

	/**
	 * Shows a popup with the given text, pinned to the top of the window at a y offset taken from
	 * the anchor view, and dismisses it after two seconds.
	 */
	protected void showFailToast(String content, View view, int direction) {

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastView = inflater.inflate(R.layout.my_toast, null);
		// The popup and timer are built on the first call only. Later calls reuse them, and the
		// newly inflated toastView goes unused.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(toastView,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			// A two-second countdown whose ticks do nothing; only its finish dismisses the popup.
			timer = new CountDownTimer(2000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					// Dismissal is skipped while the fragment is being removed.
					if (!BaseFragment.this.isRemoving()) {
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
						}

					}
				}
			};
		}
		// The text goes into the view the popup shows, so each call shows its own message.
		if (content != null) {
			// A null content keeps whatever text the reused popup showed last.
			TextView tv = (TextView) popupWindow.getContentView().findViewById(R.id.tv_mytoast);
			tv.setText(content);
		}
		Rect anchor = CommonUtils.getAnchorRect(view);
		// Calling onFinish directly dismisses a popup that is still showing before the countdown
		// restarts, so each new toast gets a full two seconds.
		timer.onFinish();
		timer.start();
		// Direction 1 uses the anchor rect's top as the y offset and any other value uses its
		// bottom. For example, a rect with top 300 and bottom 380 gives y 300 or 380.
		if (direction != 1) {
			popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, anchor.bottom);
		} else {
			popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, anchor.top);
		}

	}

	/**
	 * Maps result codes to messages: 0 to the general failure text, 2 to the no-network text, and
	 * anything else, including 1, to null.
	 */
	protected String getToastStr(int whatMsg) {
		String toastStr = null;
		switch (whatMsg) {
		case 0:
			toastStr = mApplication.getString(R.string.fail_toast);
			break;

		case 2:
			toastStr = mApplication.getString(R.string.no_network_toast);
			break;
		default:
			break;
		}

		return toastStr;
	}

	@Override
	public void onResume() {
		super.onResume();
		// umeng
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		// umeng
		MobclickAgent.onPause(getActivity());
	}

}
