/*
 * Implements the settings screen: profile summary, avatar, ringtone, call-switch toggle, update
 * check, feedback, logout, and contact backup and restore. findViewById reads saved preferences
 * into the views, setUpView wires click handlers and loads the avatar, and onClickEvent either
 * acts at once or starts a confirmation or picker activity. onActivityResult finishes those flows.
 * Backup and restore run on worker threads and report each outcome to backupHandler or
 * recoverHandler by message code, so toasts and dialog changes happen on the main thread.
 * currentUser, progressDialog and mRingtoneUri are shared by the click, result and handler paths.
 */
package com.easemob.businesslink.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.AboutUsActivity;
import com.easemob.businesslink.activity.AlertDialog;
import com.easemob.businesslink.activity.ChatActivity;
import com.easemob.businesslink.activity.LogoutActivity;
import com.easemob.businesslink.activity.ModifyLoginPwdActivity;
import com.easemob.businesslink.activity.MyProfileActivity;
import com.easemob.businesslink.activity.PassCodeSetActivity;
import com.easemob.businesslink.activity.ShowBigImage;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.businesslink.utils.ZipUtils;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.easemob.user.utils.PinYin;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseFragment to call setViewLayout, findViewById, setUpView and loadAndShowData, and
 * to route clicks on views given "this" as listener into onClickEvent.
 */
public class SettingFragment extends BaseFragment{
	   
    private final static String TAG = SettingFragment.class.getSimpleName();
	private LinearLayout edit_data;
	private RelativeLayout lock_pwd;
	private RelativeLayout setting_ring;
	private RelativeLayout recoverBook,backupBook;
	private RelativeLayout rl_switch;
	private ImageView iv_switch_close;
	private ImageView iv_switch_open;
	private TextView promptToGeneralCall;
	private RelativeLayout check_updata;
	private RelativeLayout feed_back;
	private RelativeLayout about_us;
	private Button logoutBtn;
	private ProgressDialog progressDialog;
	private View rl_modify_pwd;
	private ImageView avatar;
	private TextView tvMobile;
	private TextView tvNickName;
	private EMUser currentUser;
	/**
	 * Last chosen ringtone URI as a string; null means no choice was saved, so the picker
	 * preselects the system default ringtone.
	 */
	private String mRingtoneUri=null;
	
	 /**
	  * Request codes tell onActivityResult which flow finished; REQUEST_CODE_BACKUP and
	  * REQUEST_CODE_RECOVER come back from the confirmation dialog, not from the backup or restore
	  * itself.
	  */
	 private static final int REQUEST_CODE_LOGOUT = 0;
	 private static final int REQUEST_CODE_PICK_RINGTONE = 1;
	 private static final int REQUEST_CODE_MYDATA = 3;
	 private static final int REQUEST_CODE_BACKUP = 4;
	 private static final int REQUEST_CODE_RECOVER = 5;

	@Override
	protected View setViewLayout() {
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	protected void findViewById() {
		edit_data = (LinearLayout) getView().findViewById(R.id.ll_edit_data);
		logoutBtn = (Button) getView().findViewById(R.id.btn_logout);
		lock_pwd = (RelativeLayout) getView().findViewById(R.id.rl_lock_pwd);
		avatar = (ImageView) getView().findViewById(R.id.avatar);
		setting_ring = (RelativeLayout) getView().findViewById(
				R.id.rl_setting_ring);
		rl_switch = (RelativeLayout) getView().findViewById(R.id.rl_switch);
		check_updata = (RelativeLayout) getView().findViewById(
				R.id.rl_check_updata);
		feed_back = (RelativeLayout) getView().findViewById(R.id.rl_feed_back);
		about_us = (RelativeLayout) getView().findViewById(R.id.rl_about_us);
		promptToGeneralCall=(TextView) getView().findViewById(R.id.prompt_togeneral_call);
		backupBook=(RelativeLayout) getView().findViewById(R.id.rl_book_backup);
		recoverBook=(RelativeLayout) getView().findViewById(R.id.rl_book_recover);
		rl_modify_pwd=  getView().findViewById(R.id.rl_modify_pwd);
		iv_switch_close = (ImageView) getView().findViewById(R.id.iv_switch_close);
		iv_switch_open = (ImageView) getView().findViewById(R.id.iv_switch_open);
		tvMobile = (TextView)getView().findViewById(R.id.tv_telphone);
		tvNickName = (TextView)getView().findViewById(R.id.tv_nickname);
		
		// The saved ringtone is read here so doPickRingtone can preselect it without reading the
		// preference again.
		mRingtoneUri = PreferenceUtils.getInstance(getActivity()).getAllRingUri();
		
		// The call switch uses two overlapping icons; whichever is VISIBLE marks the state, and
		// onClickEvent later reads that visibility to decide which way to flip.
		if(PreferenceUtils.getInstance(getActivity()).getAutoChangeCall()){
			iv_switch_open.setVisibility(View.VISIBLE);
			iv_switch_close.setVisibility(View.INVISIBLE);
			promptToGeneralCall.setVisibility(View.GONE);
		}else{
			iv_switch_close.setVisibility(View.VISIBLE);
			iv_switch_open.setVisibility(View.INVISIBLE);
			promptToGeneralCall.setVisibility(View.VISIBLE);
		}

	}

    /**
     * Sets up the update agent to check on any network without its own popup, attaches the click
     * listeners, resolves the current user and shows the nickname, mobile and avatar.
     */
    @SuppressLint("NewApi")
    @Override
    protected void setUpView() {
    	// 是否只在wifi下启用自动更新
    	UmengUpdateAgent.setUpdateOnlyWifi(false);
    	// 关闭自动弹窗
    	UmengUpdateAgent.setUpdateAutoPopup(false);

    	// This listener only shows or hides the update tip; a manual check in onClickEvent sets a
    	// different listener that shows dialogs and toasts instead.
    	UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
    		@Override
    		public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
    			switch (updateStatus) {
    			case 0: // has update
    				isUpdate = true;
    				// The result arrives asynchronously and may come after the fragment's view is
    				// gone, so each branch checks getView() and the tip view before using them.
    				if(getView()!=null&&getView().findViewById(R.id.iv_tip_update)!=null)
    					getView().findViewById(R.id.iv_tip_update).setVisibility(View.VISIBLE);
    				break;
    			case 1: // has no update
    				if(getView()!=null&&getView().findViewById(R.id.iv_tip_update)!=null)
    					getView().findViewById(R.id.iv_tip_update).setVisibility(View.GONE);
    				break;
    			case 7:
    				if(getView()!=null&&getView().findViewById(R.id.iv_tip_update)!=null)
    					getView().findViewById(R.id.iv_tip_update).setVisibility(View.GONE);
    				break;
    			default:
    				break;
    			}
    		}
    	});
    	UmengUpdateAgent.update(getActivity());

        avatar.setOnClickListener(this);
		edit_data.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		lock_pwd.setOnClickListener(this);
		setting_ring.setOnClickListener(this);
		rl_modify_pwd.setOnClickListener(this);
		rl_switch.setOnClickListener(this);
		check_updata.setOnClickListener(this);
		feed_back.setOnClickListener(this);
		about_us.setOnClickListener(this);
		backupBook.setOnClickListener(this);
		recoverBook.setOnClickListener(this);

		// If the user cache has no entry for the current name, loadAllUsers is called once and the
		// lookup is retried; if it is still null, the labels keep their layout text and the
		// default avatar is shown.
		currentUser = EMUserManager.getInstance().getUserByName(EMUserManager.getInstance().getCurrentUserName());
		if (currentUser == null) {
			EMUserManager.getInstance().loadAllUsers();
			currentUser = EMUserManager.getInstance().getUserByName(EMUserManager.getInstance().getCurrentUserName());
		}
		if (currentUser != null) {
			if (currentUser.getNick() != null)
				tvNickName.setText(currentUser.getNick());
			if (currentUser.getMobile() != null)
				tvMobile.setText(currentUser.getMobile());
		}
		
		if (currentUser != null && !TextUtils.isEmpty(currentUser.getAvatorUrl())) {
			// Takes the last path segment of the avatar URL as the file name; for "a/b/abc.jpg"
			// the name is "abc.jpg" and the cache key is "thabc.jpg".
			final String imagename = currentUser.getAvatorUrl().substring(
					currentUser.getAvatorUrl().lastIndexOf("/") + 1,
					currentUser.getAvatorUrl().length());
			// A hit in the memory cache is shown directly; on a miss the thumbnail file is decoded
			// off the main thread.
			Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
			if (bitmap == null) {
				AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Shows the default avatar while decoding runs, so no stale image stays in
						// place.
						avatar.setImageResource(R.drawable.default_avatar);
					}

					@Override
					protected Bitmap doInBackground(Void... voids) {
						Bitmap bp = null;
						// When no local thumbnail exists, null is returned and onPostExecute falls
						// back to the default avatar.
						File file = UserUtil.getThumbAvatorPath(imagename);
						if (!file.exists()) {
							return bp;
						}
						bp = BitmapFactory.decodeFile(file.getAbsolutePath());
						if (bp != null) {
							Bitmap roundedBitmap = ImageUtils.getRoundedCornerBitmap(bp);
							// The decoded original is recycled right after the rounded copy is
							// made, so only the rounded bitmap is kept and cached.
							bp.recycle();
							bp = roundedBitmap;
						}
						return bp;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
				           if(result!=null){
								avatar.setImageBitmap(result);
								// Only the rounded result is cached, under the same "th" key that
								// the cache lookup above uses.
								AvatorUtils.getAvatorCache().put("th" + imagename, result);
				           }else{
				        	    avatar.setImageResource(R.drawable.default_avatar);
				           }
					}
				};

				// From API 11 on, plain execute() runs tasks one after another, so the thread-pool
				// executor is chosen there to let this decode run in parallel with other tasks.
				if (Build.VERSION.SDK_INT > 10)
					//noinspection unchecked
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					//noinspection unchecked
					asyncTask.execute();
			} else {
				avatar.setImageBitmap(bitmap);
			}
		} else {
			avatar.setImageResource(R.drawable.default_avatar);
		}
    }
    
    

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected void onClickEvent(View view) {
		// Each case opens another screen or starts a flow whose result comes back in
		// onActivityResult; the update check and the call switch act right away.
		switch (view.getId()) {
		case R.id.avatar:
			   // Without a current user there is no avatar to show.
			   if (currentUser == null)
				   break;
			   Intent intent = new Intent(getActivity(),ShowBigImage.class);
			   // ShowBigImage gets both the remote avatar URL and the local avatar path, plus the
			   // default image to use when neither gives a picture.
			   intent.putExtra("username", currentUser.getUsername());
			   intent.putExtra("default_image", R.drawable.default_avatar);
			   intent.putExtra("remotepath", currentUser.getAvatorUrl());
			   intent.putExtra("uri", currentUser.getAvatorPath());
			   intent.putExtra("showAvator", true);
			   startActivity(intent);
			break;
		case R.id.rl_modify_pwd:// 修改密码
			 startActivity(new Intent(getActivity(), ModifyLoginPwdActivity.class));
			break;
		case R.id.ll_edit_data:
			Intent profileIntent=new Intent(getActivity(),MyProfileActivity.class);
			// Started for a result so that, after editing, onActivityResult can reload the user
			// and refresh the nickname, mobile and avatar.
			startActivityForResult(profileIntent, REQUEST_CODE_MYDATA);
			break;
		case R.id.rl_lock_pwd:// 启用密码锁屏
			 startActivity(new Intent(getActivity(), PassCodeSetActivity.class));
			break;
		case R.id.rl_setting_ring:// 铃声快捷设置
			doPickRingtone();
			break;
		case R.id.rl_book_backup: //通讯录备份
			    // Backup and restore first open a confirmation dialog that can be cancelled; only
			    // a RESULT_OK reply starts the real work in onActivityResult.
			    Intent backIntent = new Intent();
				backIntent.setClass(getActivity(),AlertDialog.class);
				backIntent.putExtra("cancel", true);
				backIntent.putExtra("msg", getActivity().getString(R.string.tip_msg_backup_contact));
			startActivityForResult(backIntent, REQUEST_CODE_BACKUP);
			break;
		case R.id.rl_book_recover:  //通讯录恢复
				Intent recoverIntent = new Intent();
				recoverIntent.setClass(getActivity(),AlertDialog.class);
				recoverIntent.putExtra("cancel", true);
				recoverIntent.putExtra("msg", getActivity().getString(R.string.tip_msg_recover_contact));
			startActivityForResult(recoverIntent, REQUEST_CODE_RECOVER);
			break;
		case R.id.rl_switch:// 开关
			// A visible "close" icon means the feature is off, so this click turns it on: icons
			// swap, the preference is saved and the prompt is hidden; the else branch reverses
			// each step.
			if (iv_switch_close.getVisibility() == View.VISIBLE) {
				iv_switch_close.setVisibility(View.INVISIBLE);
				iv_switch_open.setVisibility(View.VISIBLE);		
				PreferenceUtils.getInstance(getActivity()).setAutoChangeCall(true);
				promptToGeneralCall.setVisibility(View.GONE);
			} else {
				iv_switch_close.setVisibility(View.VISIBLE);
				iv_switch_open.setVisibility(View.INVISIBLE);
				PreferenceUtils.getInstance(getActivity()).setAutoChangeCall(false);
				promptToGeneralCall.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_check_updata:// 检查更新
			// Hides the tip at once; the listener set below shows it again only if it reports no
			// update, and shows an update dialog when one exists.
			getView().findViewById(R.id.iv_tip_update).setVisibility(View.GONE);
    		// 是否只在wifi下启用自动更新
    		UmengUpdateAgent.setUpdateOnlyWifi(false);
    		// 关闭自动弹窗
    		UmengUpdateAgent.setUpdateAutoPopup(false);

    		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
    			@Override
    			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {

    				switch (updateStatus) {
    				// Codes follow the update agent's status values: 0 means an update exists, 1
    				// none, 2 no Wi-Fi, 3 time-out; other codes are ignored.
    				case 0: // has update
    					// The fragment may have been detached by the time the result arrives, so
    					// every dialog and toast checks getActivity() first.
    					if (getActivity() != null) {
							UmengUpdateAgent.showUpdateDialog(getActivity(),
									updateInfo);
						}
    					break;
    				case 1: // has no update
    					if (getActivity() != null
								&& !TextUtils.isEmpty(getString(R.string.current_version_isuptodate))) {
							ToastUtil.showShort(getActivity(), R.string.current_version_isuptodate);
						}
    					if(getView()!=null&&getView().findViewById(R.id.iv_tip_update)!=null)
    					getView().findViewById(R.id.iv_tip_update).setVisibility(View.GONE);
    					break;
    				case 2: // none wifi
    					if (getActivity() != null
								&& !TextUtils.isEmpty(getString(R.string.no_wifi))) {
							Toast.makeText(getActivity(), R.string.no_wifi, Toast.LENGTH_SHORT)
									.show();
						}
    					break;
    				case 3: // time out
    					if (getActivity() != null
								&& !TextUtils.isEmpty(getString(R.string.timeout_check_network))) {
							Toast.makeText(getActivity(), R.string.timeout_check_network,
									Toast.LENGTH_SHORT).show();
						}
    					break;
    				default:
    					break;
    				}
    			}
    		});
    		UmengUpdateAgent.update(getActivity());
			break;
		case R.id.rl_feed_back:// 意见反馈
			// Feedback opens a chat with the fixed user id that the backup loop also skips.
			feedBack();
			break;
		case R.id.rl_about_us:// 关于我们
			startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;
		case R.id.btn_logout:
			// Logout is handed to LogoutActivity; the result code is accepted here but has no
			// branch in onActivityResult.
			startActivityForResult(new Intent(getActivity(), LogoutActivity.class), REQUEST_CODE_LOGOUT);
			break;
		
		default:
			break;
		}
	}

	
	 /**
	  * Builds one JSON object per contact as text and always ends it with "},", so the backup loop
	  * can join objects without separators. Empty fields are left out, and every value goes
	  * through JSONObject.quote for escaping.
	  */
	 public String getUserJson(EMUser user){
		    StringBuilder strBuilder = new StringBuilder("{");
		    if(!TextUtils.isEmpty(user.getMobile())){
		    	strBuilder.append("\"mobile\":").append(JSONObject.quote(user.getMobile())).append(",");
		    }
		    if(!TextUtils.isEmpty(user.getUsername())){
		    	strBuilder.append("\"username\":").append(JSONObject.quote(user.getUsername())).append(",");
		    }
		    if(!TextUtils.isEmpty(user.getEmail())){
		        strBuilder.append("\"email\":").append(JSONObject.quote(user.getEmail())).append(",");
		    }
		    if(!TextUtils.isEmpty(user.getNick())){
		    	strBuilder.append("\"nick\":").append(JSONObject.quote(user.getNick())).append(",");
		    }
		 
		    // Optional properties throw EMResourceNotExistException when they are not set; the
		    // exception is swallowed and the empty default keeps the key out of the output.
		    String strAddress = "";
			try {
				strAddress = user.getStringProperty("CONTACT_ADDRESS");
			} catch (EMResourceNotExistException e) {
			}
		    if(!TextUtils.isEmpty(strAddress)){
		    	strBuilder.append("\"address\":").append(JSONObject.quote(strAddress)).append(",");
		    }
		    String strCompany = "";
			try {
				strCompany = user.getStringProperty("CONTACT_COMPANY_NAME");
			} catch (EMResourceNotExistException e) {
			}
		    if(!TextUtils.isEmpty(strCompany)){
		    	strBuilder.append("\"company\":").append(JSONObject.quote(strCompany)).append(",");
		    }
		    // birthday is always written, as 0 when the property is absent or fails to read, so
		    // the object always has at least one field before the last comma is trimmed.
		    long longBirthday = 0;
			try {
				longBirthday = user.getLongProperty("CONTACT_BIRTHDAY");
			} catch (Exception e) {
				longBirthday = 0;
			}
			strBuilder.append("\"birthday\":").append(longBirthday).append(",");
			
			String strVoipAccout = "";
			try {
				strVoipAccout = user.getStringProperty("voipAccount");
			} catch (EMResourceNotExistException e) {
			}
			if(!TextUtils.isEmpty(strVoipAccout)){
		    	strBuilder.append("\"voipaccount\":").append(JSONObject.quote(strVoipAccout)).append(",");
		    }
			
			String strNoteName = "";
			try {
				strNoteName = user.getStringProperty("CONTACT_NOTE");
			} catch (Exception e) {
				strNoteName = "";
			}
		    if(!TextUtils.isEmpty(strNoteName)){
		    	strBuilder.append("\"note\":").append(JSONObject.quote(strNoteName)).append(",");
		    }
		    if(!TextUtils.isEmpty(user.getSignature())){
		    	strBuilder.append("\"signature\":").append(JSONObject.quote(user.getSignature())).append(",");
		    }
		    // Deletes the trailing comma of the last field before closing the object; for a user
		    // with only a mobile the result is {"mobile":"...","birthday":0},.
		    strBuilder.delete(strBuilder.length()-1, strBuilder.length());
		    strBuilder.append("},");
		    return strBuilder.toString();
	    }

	 /**
	  * Opens the system ringtone picker with the default entry shown, the silent entry hidden, and
	  * the current choice preselected.
	  */
	 private void doPickRingtone(){
		 Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		 // 是否显示默认铃声
		 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		 // 设置铃声的类型
		 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		 // 是否显示“沉默”选项
		 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		 // The existing URI preselects an item in the picker; without a saved choice the system
		 // default ringtone is used.
		 Uri existingUri = null;
		 if (mRingtoneUri != null) {
			 existingUri = Uri.parse(mRingtoneUri);
		 } else {
			 existingUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		 }
		 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
		 startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
	 }

	 /**
	  * Completes each flow started with startActivityForResult; nothing is done for non-OK
	  * results.
	  */
	 @SuppressLint("NewApi")
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
	     // Every branch needs currentUser (name, profile or file names), so a null user ends
	     // handling for all request codes.
	     if(currentUser==null){
	    	 return;
	     }
	     
		 if ((resultCode == getActivity().RESULT_OK)) {
			 if (requestCode == REQUEST_CODE_PICK_RINGTONE) {
				 Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				 // If the picker returns no URI, the earlier value is kept and saved again
				 // unchanged.
				 if(pickedUri!=null)
						 mRingtoneUri = pickedUri.toString();
				 PreferenceUtils.getInstance(getActivity()).setAllRingUri(mRingtoneUri);
			} else if (requestCode == REQUEST_CODE_MYDATA) {
				// Reloads the user by the same name after profile editing and repeats the label
				// and avatar steps from setUpView with the new data.
				currentUser = EMUserManager.getInstance().getUserByName(currentUser.getUsername());
				if (currentUser != null) {
					if (currentUser.getNick() != null)
						tvNickName.setText(currentUser.getNick());
					if (currentUser.getMobile() != null)
						tvMobile.setText(currentUser.getMobile());
				}
				
				if (currentUser != null && !TextUtils.isEmpty(currentUser.getAvatorUrl())) {
					final String imagename = currentUser.getAvatorUrl().substring(
							currentUser.getAvatorUrl().lastIndexOf("/") + 1,
							currentUser.getAvatorUrl().length());
					Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
					if (bitmap == null) {
						AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								avatar.setImageResource(R.drawable.default_avatar);
							}

							@Override
							protected Bitmap doInBackground(Void... voids) {
								Bitmap bp = null;
								File file = UserUtil.getThumbAvatorPath(imagename);
								if (!file.exists()) {
									return bp;
								}
								bp = BitmapFactory.decodeFile(file.getAbsolutePath());
								if (bp != null) {
									Bitmap roundedBitmap = ImageUtils.getRoundedCornerBitmap(bp);
									bp.recycle();
									bp = roundedBitmap;
								}
								return bp;
							}

							@Override
							protected void onPostExecute(Bitmap result) {
						           if(result!=null){
										avatar.setImageBitmap(result);
										AvatorUtils.getAvatorCache().put("th" + imagename, result);
						           }else{
						        	    avatar.setImageResource(R.drawable.default_avatar);
						           }
							}
						};

						if (Build.VERSION.SDK_INT > 10)
							//noinspection unchecked
							asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							//noinspection unchecked
							asyncTask.execute();
					} else {
						avatar.setImageBitmap(bitmap);
					}
				} else {
					avatar.setImageResource(R.drawable.default_avatar);
				}
			} else if (requestCode == REQUEST_CODE_BACKUP) {
				// One ProgressDialog is reused across backup, restore and their handlers; it is
				// made non-cancelable so the user waits for a handler message to dismiss it.
				if(progressDialog==null)
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getActivity().getString(R.string.contact_updloading));
				progressDialog.setCancelable(false);
				progressDialog.show();
				// The contact export, file writes, zipping and upload start run off the main
				// thread; results come back as backupHandler codes 1 to 4.
				new Thread() {
					public void run() {
						Map<String,EMUser> allUsers = EMUserManager.getInstance().getAllUsers();
						String currentUsername = EMUserManager.getInstance().getCurrentUserName();
						// Every contact except the signed-in user and the fixed feedback id is
						// appended as an object ending in a comma.
						StringBuilder builder = new StringBuilder("{\"users\":[");
					    for(Map.Entry<String,EMUser> item:allUsers.entrySet()){
					    	if(!item.getKey().equals(currentUsername)&&!item.getKey().equals("10000000000"))
					    		builder.append(getUserJson(item.getValue()));
					    }
					    // With no contacts the builder still ends in "[", so nothing is trimmed
					    // and the result is {"users":[]}; with two contacts the last comma is cut,
					    // giving {"users":[{...},{...}]}.
					    String jsonString = builder.toString();
					    // 去掉最后一个逗号
					    if(jsonString.endsWith(","))
					       jsonString = jsonString.substring(0,jsonString.length()-1);
					    jsonString += "]}";
						
						// Without external storage nothing is written and code 2 reports the
						// missing SD card.
						if(UserUtil.sdCardIsExsit()){
						File sdcardPath = Environment.getExternalStorageDirectory();
						File saveFile = new File(sdcardPath, currentUsername+".txt");
						 FileOutputStream outStream = null;
						 try{
							outStream = new FileOutputStream(saveFile);
							// The file holds the Base64 form of the JSON text; restore applies
							// Base64.decode to the same content before parsing.
							outStream.write(Base64.encode(jsonString.getBytes(), Base64.DEFAULT));
							// The text file is zipped to <username>.zip in the storage root, and
							// that name is also the remote file name after the phonebook URL.
							File zipFile = new File(sdcardPath, currentUser.getUsername() + ".zip");
							List<File> files = new ArrayList<File>();
							files.add(saveFile);
							try {
								ZipUtils.zipFiles(files, zipFile);
								String fileName = currentUser.getUsername() + ".zip";
								String remotePath = getPhoneBookUrl() + fileName;
								String localPath = zipFile.getPath();
								SMTLog.d(TAG, "LocalPath = " + localPath + " remote path = " + remotePath);
								// Upload runs in the background; success reports code 4 through
								// the handler, and failure dismisses the dialog and shows a toast
								// directly on the UI thread.
								CommonUtils.uploadFileInBackground(getActivity(), localPath,
										remotePath,fileName, EaseMobUserConfig.getInstance().APPKEY,
										new CloudOperationCallback() {
											@Override
											public void onSuccess(String resultMsg) {
												SMTLog.d("###", "upload complete");
												backupHandler.sendEmptyMessage(4);
											}

											@Override
											public void onProgress(int progress) {

											}

											@Override
											public void onError(String msg) {
												getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														progressDialog.dismiss();
														ToastUtil.showShort(getActivity(), R.string.upload_fail);
													}
												});

											}
										});
							} catch (Exception e) {
								// Code 3 covers any failure while zipping or starting the upload.
								backupHandler.sendEmptyMessage(3);
							}
						 }catch(Exception e){
							  // Code 1 covers failures in opening or writing the text file.
							  backupHandler.sendEmptyMessage(1);
						 }finally{
						  if(outStream!=null){
							  try {
								outStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						  }
					     }
										
						} else {
							backupHandler.sendEmptyMessage(2);
						}
						
					};
				}.start();

			} else if (requestCode == REQUEST_CODE_RECOVER) {
				// The dialog text is set here; download progress then rewrites it through
				// recoverHandler code 0.
				if(progressDialog==null)
				  progressDialog = new ProgressDialog(getActivity());
				  progressDialog.setMessage("正在下载...");
				  progressDialog.setCancelable(false);
				  progressDialog.show();
				new Thread(){
					public void run() {
						// Restore mirrors backup: download <username>.zip from the phonebook URL,
						// unzip it into the storage root, read <username>.txt, Base64-decode it,
						// and parse the "users" array.
						final String fileName = currentUser.getUsername() + ".zip";
						String remotePath = getPhoneBookUrl() + fileName;
						File sdcardPath = Environment.getExternalStorageDirectory();
						File zipFile = new File(sdcardPath, fileName);
						// The download asks for raw bytes and sends the current access token as a
						// bearer credential.
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Accept", "application/octet-stream");
						headers.put("Authorization", "Bearer " + EMUserManager.getAccessToken(getActivity()));
						CommonUtils.downloadFile(getActivity(), remotePath, zipFile.getPath(), headers,
								new CloudOperationCallback() {
									@Override
									public void onSuccess(String resultMsg) {
										File sdcardPath = Environment.getExternalStorageDirectory();
										File zipFile = new File(sdcardPath, currentUser.getUsername() + ".zip");

										try {
											// Every entry's path is checked before anything is
											// extracted; one entry outside the storage root raises
											// IOException, which ends the restore with code 3.
											checkZipEntries(zipFile, sdcardPath);
											ZipUtils.upZipFile(zipFile,sdcardPath.getPath());
											File localFile = new File(Environment.getExternalStorageDirectory(),
													currentUser.getUsername() + ".txt");
											// The archive must contain <username>.txt; without it
											// the restore reports code 5.
											if (!localFile.exists()) {
												recoverHandler.sendEmptyMessage(5);
												return;
											}

											FileInputStream fis = null;
											try {
												fis = new FileInputStream(localFile);
											} catch (FileNotFoundException e) {

											}
											// If the file could not be opened, fis stays null and
											// this helper receives null; an empty result leads to
											// code 6.
											String content = CommonUtils.getStringByInputStream(fis);

											if (fis != null) {
												try {
													fis.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
											if (!TextUtils.isEmpty(content)) {
												List<EMUser> mList = new ArrayList<EMUser>();
												try {
													// Decodes Base64 before parsing because backup wrote
													// the file in Base64; a malformed document or
													// missing "users" key gives code 7.
													JSONObject jsonObject = new JSONObject(new String(
															Base64.decode(content, Base64.DEFAULT)));
													JSONArray jsonArr = jsonObject.getJSONArray("users");
													for (int i = 0; i < jsonArr.length(); i++) {
														JSONObject jobj = jsonArr.getJSONObject(i);
														// The local user name is the entry's username when
														// set, otherwise its mobile; getString throws
														// JSONException when the key is missing, which
														// aborts the whole restore with code 7.
														String name = "";
														if (!TextUtils.isEmpty(jobj.getString("username")))
															name = jobj.getString("username");
														else if (!TextUtils.isEmpty(jobj.getString("mobile")))
															name = jobj.getString("mobile");
														// An existing local user with that name is updated
														// in place; otherwise a new EMUser is filled from
														// the entry.
														EMUser user = EMUserManager.getInstance().getUserByName(
																name);
														if (user == null)
															user = new EMUser();
														user.setUserName(name);
														user.setEid(CommonUtils.getJID(jobj.getString("username")));
														if (jobj.has("mobile"))
															user.setMobile(jobj.getString("mobile"));
														if (jobj.has("nick"))
															user.setNick(jobj.getString("nick"));
														if (jobj.has("signature"))
															user.setSignature(jobj.getString("signature"));
														if (jobj.has("email"))
															user.setEmail(jobj.getString("email"));
														// A restored VoIP account also marks the contact as
														// identified.
														if (jobj.has("voipaccount")) {
															user.setProperty("voipAccount",
																	jobj.getString("voipaccount"));
															user.setProperty("CONTACT_ISIDENTIFIED", true);
														}
														if (jobj.has("birthday"))
															user.setProperty("CONTACT_BIRTHDAY",
																	jobj.getLong("birthday"));
														if (jobj.has("address"))
															user.setProperty("CONTACT_ADDRESS",
																	jobj.getString("address"));
														if (jobj.has("company"))
															user.setProperty("CONTACT_COMPANY_NAME",
																	jobj.getString("company"));

														if (jobj.has("note"))
															user.setProperty("CONTACT_NOTE", jobj.getString("note"));

														// Reads the note back from the user, not the entry,
														// so a note already stored on an existing user still
														// counts when the entry has none.
														String strUserNote = null;
														try {
															strUserNote = user
																	.getStringProperty("CONTACT_NOTE");
														} catch (Exception e) {
															strUserNote = null;
														}

														// The list header comes from the note, else the
														// nickname, else the user name.
														String headerName = "";
														if (!TextUtils.isEmpty(strUserNote)) {
															headerName = strUserNote;
														} else if (!TextUtils.isEmpty(user.getNick())) {
															headerName = user.getNick();
														} else {
															headerName = user.getUsername();
														}

														// A name starting with a digit goes under "#";
														// otherwise the pinyin first character is used and
														// lower-cased, and anything outside a to z also
														// becomes "#". For example, "8 Store" is filed under
														// "#".
														if (Character.isDigit(headerName.charAt(0))) {
															user.setHeader("#");
														} else {
															try {
																user.setHeader(PinYin.getPinYinFirstChar(headerName
																		.trim()));
															} catch (BadHanyuPinyinOutputFormatCombination e) {
																e.printStackTrace();
															}
															char header = user.getHeader().toLowerCase().charAt(0);
															if (header < 'a' || header > 'z')
																user.setHeader("#");
														}

														mList.add(user);
													}
												} catch (JSONException e) {
													recoverHandler.sendEmptyMessage(7);
													return;
												}

												// Users are only written locally after every entry
												// has parsed, so a JSON error in any entry leaves
												// all local contacts unchanged.
												for(int i=0;i<mList.size();i++){
													EMUserManager.getInstance().updateLocalUser(mList.get(i));
												}

												// Code 8 shows the success toast and tells the
												// contact list to refresh.
												recoverHandler.sendEmptyMessage(8);
											} else {
												recoverHandler.sendEmptyMessage(6);
											}

										} catch (Exception e) {
											// Any other failure in checking, unzipping, reading or
											// applying the backup is reported as code 3.
											recoverHandler.sendEmptyMessage(3);
										}

									}

									@Override
									public void onProgress(int progress) {
										// Progress is sent as code 0 with the percentage in arg1,
										// so recoverHandler updates the dialog text on the main
										// thread.
										Message msg = Message.obtain();
										msg.arg1 = progress;
										msg.what = 0;
										recoverHandler.sendMessage(msg);
									}

									@Override
									public void onError(String msg) {
										recoverHandler.sendEmptyMessage(2);
									}
								});
					};
				}.start();
			}
		}
	}

	 
        /**
         * The phonebook backup base URL comes from a string resource, and the zip file name is
         * appended to it directly.
         */
        public String getPhoneBookUrl() {
                return getActivity().getString(R.string.PHONEBOOK_BACKUP);
        }

	 /**
	  * Checks every archive entry before extraction and throws IOException if any entry resolves
	  * outside destDir. Both paths are canonical, so "../" segments and symbolic links are
	  * resolved before comparing.
	  */
	 private static void checkZipEntries(File zip, File destDir) throws IOException {
		 String basePath = destDir.getCanonicalPath();
		 // Comparing against base plus separator stops sibling folders from passing; with base
		 // "/storage/emulated/0", a target "/storage/emulated/0x/a" starts with the base but not
		 // with "/storage/emulated/0/".
		 String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		 ZipFile zf = new ZipFile(zip);
		 try {
			 Enumeration<? extends ZipEntry> entries = zf.entries();
			 while (entries.hasMoreElements()) {
				 ZipEntry entry = entries.nextElement();
				 String targetPath = new File(destDir, entry.getName()).getCanonicalPath();
				 // A target equal to the base folder itself is allowed.
				 if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
					 throw new IOException("Zip entry outside target folder: " + entry.getName());
				 }
			 }
		 } finally {
			 // Closed in finally so the archive is released even when an entry fails the check.
			 zf.close();
		 }
	 }

	 /**
	  * Opens the chat screen with the fixed feedback id, marked as coming from feedback.
	  */
	 private void feedBack() {
		startActivity(new Intent(getActivity(), ChatActivity.class)
		.putExtra("userId", "10000000000").putExtra("isFromContacts", true)
		.putExtra("fromfeedback", "feedback"));
	}
	
	
	/**
	 * On code 0, shows the avatar thumbnail only when it is already in the memory cache; a cache
	 * miss leaves the current image.
	 */
	Handler headerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (!TextUtils.isEmpty(currentUser.getAvatorUrl())) {

					String imagename = currentUser.getAvatorUrl().substring(
							currentUser.getAvatorUrl().lastIndexOf("/") + 1,
							currentUser.getAvatorUrl().length());
					Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
					if (bitmap != null)
						avatar.setImageBitmap(bitmap);
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Handles backup result codes: 1 write failure, 2 no external storage, 3 zip or upload-start
	 * failure, 4 upload success.
	 */
	Handler backupHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every code first closes the progress dialog, since each one marks the end of the
			// backup.
			if(progressDialog!=null)
            progressDialog.dismiss();
			switch (msg.what) {
			case 1:
                ToastUtil.showShort(getActivity(), R.string.error_output);
				break;

			case 2:
				ToastUtil.showShort(getActivity(), R.string.sdcard_no_exits);
				break;
			case 3:
				ToastUtil.showShort(getActivity(), R.string.zip_fail);
				break;
			case 4:
				ToastUtil.showShort(getActivity(), R.string.backup_success);
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Handles restore codes: 0 progress, 2 download failure, 3 unzip or other failure, 5 missing
	 * text file, 6 empty content, 7 parse failure, 8 success.
	 */
	Handler recoverHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is dismissed for every code, including progress; code 0 shows it again
			// with new text, so a final code leaves it closed.
			if(progressDialog!=null&&progressDialog.isShowing())
            progressDialog.dismiss();
			switch (msg.what) {
			case 0:
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getActivity());
				}
				// The progress text is the loading string plus the percentage; arg1 = 42 shows the
				// string followed by "42%".
				progressDialog.setMessage(getActivity().getString(R.string.load_data)+msg.arg1+"%");
				progressDialog.setCancelable(false);
				progressDialog.show();
				break;

			case 2:
				ToastUtil.showShort(getActivity(), R.string.contact_download_fail);
				break;
			case 3:
				ToastUtil.showShort(getActivity(), R.string.unzip_fail);
				break;
			case 5:
				ToastUtil.showShort(getActivity(), R.string.file_notexists_reconver_fail);
				break;
			case 6:
				ToastUtil.showShort(getActivity(), R.string.reader_data_fail);
				break;
			case 7:
				ToastUtil.showShort(getActivity(), R.string.data_paring_fail);
				break;
			case 8:
				ToastUtil.showShort(getActivity(), R.string.data_recover_success);
				// The contact list refresh goes through a static listener; any exception here,
				// including one from an unset listener, is logged so the success toast still
				// stands.
				try{
					ContactListFragment.changeListener.contactChanged();
				}catch(Exception e){
					if(e!=null)
						SMTLog.e("###", "ContactListFragment.changeListener:"+e.getMessage());
				}
				break;
			default:
				break;
			}
		}
	};	

}
