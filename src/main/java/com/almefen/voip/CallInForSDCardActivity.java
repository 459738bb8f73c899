/*
 * Handles the receiving side of an encrypted call. On creation it reads the caller and call id
 * from the launching intent, routes voice data through eny(), and requests the call key on a
 * background thread before ringing. The key result reaches the UI thread through loadHandler as
 * message 0 (start ringing and log a missed-call record) or message 1 (reject the call). Accepting
 * swaps the ringing panel for the in-call controls. onCallAnswered starts the timer and marks the
 * record as received, while hang-up and onCallReleased write the stop time and duration and close
 * the activity. playboolean, uniqueID and startCallTime are shared across these steps and their
 * worker threads.
 */
package com.almefen.voip;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.Splash;
import com.easemob.businesslink.db.BusinessLinkDB;
import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.fragment.RecentCallsFragment;
import com.easemob.businesslink.manager.BussinessLinekManager;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.hisun.phone.core.voice.listener.OnVoIPListener;
import com.hisun.phone.core.voice.util.Log4Util;
import com.hisun.phone.core.voice.util.VoiceUtil;
import com.quatetix.smt.exception.SMTException;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.util.ImageUtils;

import java.io.File;

public class CallInForSDCardActivity extends AudioVideoCallActivity implements View.OnClickListener {
	/**
	 * Static, so every instance shares it. It is true from the moment ringing starts until the
	 * call is accepted, rejected or torn down, and callHandup reads it to decide whether to send a
	 * missed-call notification.
	 */
	public static boolean playboolean;
	private View controll_layout;
	private TextView mVideoTopTips;
	
	private Chronometer mChronometer;
	
	private TextView mCallStateTips;
	private TextView mVtalkName;
	private TextView mVtalkNumber;
	private ProgressDialog progressDialog;
	private static final String KEY_TEL ="tel";
	private static final String KEY_NAME = "nickname";
	
	private LinearLayout callin_layout;
	private ImageView mCallinterphoto;
	/**
	 * Key of the call record: the insert at ring time and both later updates use this same value,
	 * so they all refer to one record.
	 */
	private String uniqueID="";
	
	private PlayUtils playUtil;
	private Button btnAccept, btnReject;
	private TextView mCallStatus;
	private String mCurrentCallId;
	private String mPhoneNumber;
	private String mNickName;
	private Button mVHangUp;
	/**
	 * Stays 0 until the key is obtained. It is set when ringing starts and set again on answer, so
	 * the duration written by callHandup counts from the answer when there was one.
	 */
	private long startCallTime=0L;
	AudioManager am;
	Intent currIntent;
	// false once the SD card key could not be obtained
	boolean sdkey = true;
	
	private String mVoipAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(BusinesslinkApplication.isOutgoingCall){
			sendBroadcast(new Intent(COMINGCALL));
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		isIncomingCall = true;	
		uniqueID=CommonUtils.getUniqueID();
		currIntent = getIntent();
		// initResourceRefs must come before initialize, because setCallPhoto inside it draws into
		// mCallinterphoto. initialize must come before setDisplayNameNumber, which needs
		// mVoipAccount.
		initResourceRefs();
		initialize(currIntent);
		setDisplayNameNumber();
		EMUser currentUser=EMUserManager.getInstance().getUserByName(EMUserManager.getInstance().getCurrentUserName());
		String currentMobile=currentUser.getMobile();
		
		try {
			// The "decrypting, please wait" dialog stays up until loadHandler handles either key
			// message; any failure to show it is ignored.
			progressDialog=new ProgressDialog(this);
			progressDialog.setMessage("正在解密请稍后...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}catch(Exception ex){}
		
		// Asks for the call key with the caller's and the current user's pin codes, then retries
		// once with the codes fetched again from the server (second argument 2). Message 0 (ring)
		// follows the attempt that succeeds; message 1 is posted, and the call hung up, only when
		// both attempts throw.
		new Thread(){
			public void run(){
				try {
					((BusinesslinkApplication) getApplication()).getSMTApi().SMT_GetKey(
							2, BusinesslinkApplication.getInstance().getUserPinCode(mVoipAccount), BusinesslinkApplication.getInstance().getUserPinCode(currentMobile));
					loadHandler.sendEmptyMessage(0);
				} catch (SMTException e) {
					try {
						((BusinesslinkApplication) getApplication()).getSMTApi().SMT_GetKey(
								2, BusinesslinkApplication.getInstance().getUserPinCode(mVoipAccount, 2), BusinesslinkApplication.getInstance().getUserPinCode(currentMobile, 2));
						loadHandler.sendEmptyMessage(0);
					} catch (SMTException e1) {
						System.out.println("###:"+e1.getMessage()+";code:"+e1.getErrCode()+";msg:"+e1.getErrMsg());
						e1.printStackTrace();
						loadHandler.sendEmptyMessage(1);
					}
				}
			}
		}.start();
	}
	/**
	 * Runs on a worker thread after answer and rewrites the record created by insertCallIn with
	 * status 1 (received), using the answer time as both start and stop. Failures are only logged.
	 */
	private void callAnswer(){
		new Thread(){
			public void run(){
				super.run();
				try {
					CallRecordEntity entity = new CallRecordEntity();
					entity.ID = uniqueID;
					entity.USER_ID = EMUserManager.getInstance().getCurrentUserName();
					entity.OTHER_USER_NAME = mVoipAccount;
					entity.OTHER_PHONE = mVoipAccount;
					entity.ACTIVE = true;
					entity.CALL_STATUS = 1;// 0未接来电1接收来电 2呼出
					entity.CALL_TYPE = 2;// 0语音1可视2国密
					entity.DURATION = "0";
					entity.START_TIME = startCallTime+"";
					entity.STOP_TIME = startCallTime+"";

					BussinessLinekManager.updateCallRecode(CallInForSDCardActivity.this, entity);
				} catch (Exception e) {
					Log.e(CallOutForSDCardActivity.class.getSimpleName(), e.getMessage());
				}
			}
		}.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected int getContentViewID() {
		return R.layout.call_sdcard ;
	}
	
	private void initResourceRefs() {
		// Resetting isConnect means a hang-up before answering is treated as a rejection rather
		// than a release.
		isConnect = false;
		mCallStateTips 	= (TextView) findViewById(R.id.layout_callin_duration);
		
		callin_layout= (LinearLayout) findViewById(R.id.callin_layout);
		mCallinterphoto=(ImageView) findViewById(R.id.swing_card);
		mCallMute = (ImageView) findViewById(R.id.layout_callin_mute);
		mCallHandFree = (ImageView) findViewById(R.id.layout_callin_handfree);

		mVHangUp = (Button) findViewById(R.id.layout_call_reject);
		mVtalkName = (TextView) findViewById(R.id.layout_callin_name);
		mVtalkName.setVisibility(View.VISIBLE);
		mVtalkNumber = (TextView) findViewById(R.id.layout_callin_number);
		
		controll_layout=findViewById(R.id.controll_layout);
		btnAccept = (Button) findViewById(R.id.btn_accept);
		btnReject = (Button) findViewById(R.id.btn_reject);
		mCallStatus = (TextView) findViewById(R.id.call_status);
		
		btnAccept.setOnClickListener(this);
		btnReject.setOnClickListener(this);
		mCallMute.setOnClickListener(this);
		mCallHandFree.setOnClickListener(this);
		mVHangUp.setOnClickListener(this);
		
		
		
		// Starts in the ringing state: only the accept/reject panel shows, and the hang-up button,
		// call controls and duration text stay hidden until accept reveals them.
		callin_layout.setVisibility(View.VISIBLE);
		mVHangUp.setVisibility(View.GONE);
		controll_layout.setVisibility(View.GONE);
		mCallStateTips.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the account as the number. For the name it picks the contact note, then the nickname,
	 * then the account itself. If no user matches the account, the name text is left unchanged.
	 */
	private void setDisplayNameNumber() {
		if(!TextUtils.isEmpty(mVoipAccount)) {
			mVtalkNumber.setText(mVoipAccount);
			EMUser user=EMUserManager.getInstance().getUserByName(mVoipAccount);
			if(user!=null){
				String userNote=null;
				try{
					userNote=user.getStringProperty("CONTACT_NOTE");
				}catch(Exception ex){
				}
				if(!TextUtils.isEmpty(userNote)){
					mVtalkName.setText(userNote);
				}
				else if(!TextUtils.isEmpty(user.getNick())){
					mVtalkName.setText(user.getNick());
				}
				else{
					mVtalkName.setText(mVoipAccount);
				}
			}
		}
		
	}
	/**
	 * The avatar file name is the part of the URL after the last slash (a/b/c.png gives c.png),
	 * and with a th prefix it is the cache key. A cache hit is shown at once. On a miss, the
	 * default image shows while a task decodes the local thumbnail, rounds its corners and caches
	 * it. An absent or undecodable file leaves the default image, as does a user without an avatar
	 * URL.
	 */
	private void setCallPhoto(){
		if(!TextUtils.isEmpty(mVoipAccount)){
			final EMUser user=EMUserManager.getInstance().getUserByName(mVoipAccount);
			if(user!=null&&!TextUtils.isEmpty(user.getAvatorUrl())){
				final String imagename=user.getAvatorUrl()
						.substring(user.getAvatorUrl().lastIndexOf("/")+1,user.getAvatorUrl().length());
				Bitmap bitmap = AvatorUtils.getAvatorCache().get("th"+imagename);
				if(bitmap==null){
					AsyncTask<Void,Void,Bitmap> asyncTask=new AsyncTask<Void,Void,Bitmap>(){
						
						protected void onPreExecute(){
							super.onPreExecute();
							mCallinterphoto.setImageResource(R.drawable.default_avatar);
						}
						@Override
						protected Bitmap doInBackground(Void... params) {
							File file=UserUtil.getThumbAvatorPath(imagename);
							if(!file.exists()){
								return null;
							}
							Bitmap bp=BitmapFactory.decodeFile(file.getAbsolutePath());
							if(bp!=null){
								Bitmap roundedBitmap=ImageUtils.getRoundedCornerBitmap(bp);
								// The rounded copy replaces the original, so the original's pixels
								// are freed immediately.
								bp.recycle();
								bp=roundedBitmap;
							}
							return bp;
						}
						protected void onPostExecute(Bitmap result){
							if(result!=null){
								mCallinterphoto.setImageBitmap(result);
								AvatorUtils.getAvatorCache().put("th"+imagename, result);
							}else{
								mCallinterphoto.setImageResource(R.drawable.default_avatar);
							}
						};
					};
					// From API 11 a plain execute() runs tasks one at a time, so the thread pool
					// keeps this load from waiting behind other tasks.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {  
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  
					}else{  
						asyncTask.execute();  
					}
				}else{
					mCallinterphoto.setImageBitmap(bitmap);
				}
			}else{
				mCallinterphoto.setImageResource(R.drawable.default_avatar);
			}
		}
	}
	/**
	 * Missing extras, caller or call id make the activity finish. Otherwise each remote entry of
	 * the form tel=... or nickname=... fills mPhoneNumber or mNickName. onCallAnswered calls this
	 * again, which reloads the photo and registers the data hook once more.
	 */
	private void initialize(Intent intent) {
		Bundle bundle = intent.getExtras();
		if(bundle == null){
			finish();
		}
		else {
			
			//for the voice call
			mVoipAccount = bundle.getString("com.ccp.phone.caller");
			mCurrentCallId = bundle.getString("com.ccp.phone.callid");
	        
			if(mVoipAccount == null || mCurrentCallId  == null){
				finish();
			}else{
				String[] infos = bundle.getStringArray("com.ccp.phone.remote");
				if(infos != null && infos.length > 0) {
					for(String keyValue : infos) {
						// Prefix match on the key, with the value taken after the equals sign:
						// tel=123 gives 123. Entries with other prefixes are ignored.
						if(keyValue.startsWith(KEY_TEL)) {
							mPhoneNumber = VoiceUtil.getLastwords(keyValue,"=");
						}else if(keyValue.startsWith(KEY_NAME)) {
							mNickName = VoiceUtil.getLastwords(keyValue,"=");
						}
					}
				}
				setCallPhoto();
				if(checkeDeviceHelper()){
					// voice data passes through eny() in both directions
					getDeviceHelper().setProcessDataEnabled(mCurrentCallId, true, new OnVoIPListener.OnCallProcessDataListener() {
						@Override
						public byte[] onCallProcessData(byte[] buffer, int transDirection) {
							return eny(buffer,transDirection);
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void loadAndShowData(){
	}

	/**
	 * Called both from the accept button and from onCallAnswered. Setting isConnect makes later
	 * hang-ups release the call instead of rejecting it.
	 */
	public void initCallHold() {
		Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] initCallHold.收到呼叫连接，初始化通话界面.");
		isConnect = true;
		initCallTools();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_reject:
		case R.id.layout_call_reject:
			// Either reject button clears playboolean before hanging up, so a rejection by the
			// user never raises a missed-call notification.
			shutdown=true;
			playboolean=false;
			doHandUpReleaseCall();
			break;
		case R.id.layout_callin_mute:
			setMuteUI();
			break;
		case R.id.layout_callin_handfree:
			sethandfreeUI();
			break;
		case R.id.btn_accept:
			// Stops the ringtone and clears playboolean before asking the device helper to accept.
			// An accept failure is only printed, and the UI still moves to the connected state.
			playboolean=false;
			if(playUtil!=null){
				playUtil.stop();
			}
			controll_layout.setVisibility(View.VISIBLE);
			callin_layout.setVisibility(View.GONE);
			mVHangUp.setVisibility(View.VISIBLE);
			try {
				if(checkeDeviceHelper() && mCurrentCallId  != null){
					getDeviceHelper().acceptCall(mCurrentCallId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			initCallHold();
				
			Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] acceptCall...");			
		
			break;	
			
	
		}
	}
	
	/**
	 * Runs on the UI thread; either message closes the decrypting dialog.
	 */
	Handler loadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			switch(msg.what) {
				case 0:
					// Message 0 means the key was obtained. Ringing starts here, so the call
					// counts as missed until it is answered or rejected. startCallTime is taken
					// now, and insertCallIn logs a status-0 record on a worker thread.
					playboolean=true;
					int max=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					startCallTime = System.currentTimeMillis();
					new Thread(insertCallIn).start();
					String songUri = null;
					EMUser user=EMUserManager.getInstance().getUserByName(mVoipAccount);
					if(user!=null){
						try {
							songUri = user.getStringProperty("CONTACT_RINGTONE");
						} catch (EMResourceNotExistException e) {
							e.printStackTrace();
						}
					}
					// Uses the contact's own ringtone if set, otherwise the app-wide ring setting.
					if(TextUtils.isEmpty(songUri)){
						songUri = PreferenceUtils.getInstance(CTX).getAllRingUri();
					}
					// No ringing if the activity is already finishing. The player is created once
					// and then reused.
					if(!isFinishing()){
						if(playUtil==null){
							playUtil = new PlayUtils(CallInForSDCardActivity.this, songUri);
						}
						playUtil.openSpeaker(am);
						System.out.println("==========playUtil.playMedia();===================");
						playUtil.playMedia();
					}
					break;
				// Message 1 means both key attempts failed. Clearing sdkey makes
				// doHandUpReleaseCall reject with code 1987 instead of the usual codes.
				case 1:
					sdkey=false;
					doHandUpReleaseCall();
					break;
			}
		};
	};
	
	@Override
	protected void doHandUpReleaseCall() {
		super.doHandUpReleaseCall();
		if(playUtil!=null){
			playUtil.stop();
		}
		callHandup();
		try {
			if(isConnect) {
				if(checkeDeviceHelper() && mCurrentCallId  != null){
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.dismiss();
						progressDialog=null;
					}
					if(sdkey){
						getDeviceHelper().releaseCall(mCurrentCallId);
					}else{
						getDeviceHelper().rejectCall(mCurrentCallId, 1987);
					}
				}
			
			} else {
				if(sdkey){
					if(checkeDeviceHelper() && mCurrentCallId != null){
						getDeviceHelper().rejectCall(mCurrentCallId, 6);
					}
				}
				else{
					if(checkeDeviceHelper() && mCurrentCallId != null){
						getDeviceHelper().rejectCall(mCurrentCallId, 1987);
					}
				}
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog=null;
				}
			}
			finish();
			Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] call stop isConnect: " + isConnect);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Worker thread that stamps the record with the current time as stop time and stop minus
	 * startCallTime as duration. Example: key at 10000 ms and hang-up at 70000 ms without an
	 * answer gives 60000.
	 */
	private void callHandup(){
		new Thread(){
			public void run(){
				super.run();
				try {
					long stopTime = System.currentTimeMillis();
					BusinessLinkDB.updateCallRecord(CallInForSDCardActivity.this, uniqueID,String.valueOf(stopTime),String.valueOf(stopTime-startCallTime));
					// the ringtone was still playing, so the call was missed
					if(playboolean){
						// The notification names the caller by the displayed name, or by the
						// number when the name is the unknown-user string.
						String tempName = mVtalkName.getText().toString().trim();
						String displayNumber = mVtalkNumber.getText().toString().trim();
						CCPNotificationManager.sendMissedCallNotification(
								CallInForSDCardActivity.getInstance(),
								CallInForSDCardActivity.getInstance().getString(R.string.status_missed_call),
								!CallInForSDCardActivity.getInstance().getString(R.string.voip_unknown_user).equals(tempName)?tempName:displayNumber,
								Splash.class);
					}
				} catch (Exception e) {
					Log.e(CallOutActivity.class.getSimpleName(), e.getMessage());
				}
			}
		}.start();
	}
	/**
	 * Inserts the record at ring time with status 0. callAnswer later changes the status to 1 if
	 * the call is answered, and callHandup fills in the stop time and duration.
	 */
	Runnable insertCallIn = new Runnable() {

		@Override
		public void run() {
			try {
				CallRecordEntity entity = new CallRecordEntity();
				entity.ID = uniqueID;
				entity.USER_ID = EMUserManager.getInstance().getCurrentUserName();
				entity.OTHER_USER_NAME = mVoipAccount;
				entity.OTHER_PHONE = mVoipAccount;
				entity.ACTIVE = true;
				entity.CALL_STATUS = 0;// 0未接来电1接收来电 2呼出
				entity.CALL_TYPE = 2;// 0语音1可视2国密
				entity.DURATION = "0";
				entity.START_TIME = startCallTime+"";
				entity.STOP_TIME = startCallTime+"";

				// 然后insert一条记录
				BusinessLinkDB.insertCallRecord(CallInForSDCardActivity.this, entity);
			} catch (Exception e) {
				Log.e(CallOutActivity.class.getSimpleName(), e.getMessage());
			}
		}
	};

	@Override
	protected void onDestroy() {
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
		playboolean=false;
		if(playUtil!=null){
			playUtil.stop();
		}
		if(playUtil!=null){
			playUtil.release();
		}
		if(RecentCallsFragment.callRecordListener != null)
			RecentCallsFragment.callRecordListener.callRecordChanged();
		releaseCurrCall(true);
		super.onDestroy();
	}
	
	/**
	 * Drops view references and, if mute or hands-free is on, switches it off on the device helper
	 * so neither stays on after this call.
	 */
	private void releaseCurrCall(boolean releaseAll) {
		currIntent = null;
		
		if(getCallHandler() != null && releaseAll) { 
			setCallHandler(null);
		}
		mCallMute = null;
		mCallHandFree = null;
		mVHangUp = null;
		mCallStateTips = null;
		mVtalkName = null;
		mVtalkNumber = null;
		
		if(checkeDeviceHelper()) {
			if(isMute) {
				getDeviceHelper().setMute(!isMute);
			}
			if(isHandsfree) {
				getDeviceHelper().enableLoudsSpeaker(!isHandsfree);
			}
		}
		mPhoneNumber = null;
	}
	
	/**
	 * After a connected call, shows the finished text, disables hands-free and mute, and closes
	 * three seconds later through the finish runnable. An unconnected call closes at once.
	 */
	private void finishCalling() {
		callHandup();
		try {
			if(isConnect) {
				mChronometer.stop();
				mCallStateTips.setVisibility(View.VISIBLE);
				isConnect = false;
				mChronometer.setVisibility(View.GONE);
				mCallStateTips.setText(R.string.voip_calling_finish);
				mCallHandFree.setClickable(false);
				mCallMute.setClickable(false);
				mVHangUp.setClickable(true);
				mCallHandFree.setImageResource(R.drawable.icon_speaker_normal);
				mCallMute.setImageResource(R.drawable.icon_mute_normal);
				getCallHandler().postDelayed(finish, 3000);
			} else {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Delayed closer posted by finishCalling. If onCallReleased has already released the player
	 * and set playUtil to null, the player steps are skipped.
	 */
	final Runnable finish = new Runnable() {
		@Override
		public void run() {
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog=null;
			}
			playboolean=false;
			if(playUtil!=null){
				playUtil.stop();
			}
			if(playUtil!=null){
				playUtil.release();
			}
			finish();
		}
	};

	@Override
	protected void findViewById() {		
	}

	@Override
	protected void setUpView() {
		
	}

	@Override
	protected void onClickEvent(View v) {		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isStopSystemKey = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
			
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;

		default:
			if (!(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0))
				isStopSystemKey = super.onKeyDown(keyCode, event);
			break;
		}
		return isStopSystemKey;
	}
	@Override
	protected void onCallAnswered(String callid) {
		super.onCallAnswered(callid);
		Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] voip on call answered!!");
		if(callid != null && callid.equals(mCurrentCallId)) {
			initialize(currIntent);
			initCallHold();
			startCallTime = System.currentTimeMillis();
			callAnswer();
			mChronometer =  (Chronometer) findViewById(R.id.chronometer);
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.setVisibility(View.VISIBLE);
			mChronometer.start();
		}
	}
	
	@Override
	protected void onCallReleased(String callid) {
		super.onCallReleased(callid);
		if(playUtil!=null){
			playUtil.stop();
		}
		if(playUtil!=null){
			playUtil.release();
			playUtil=null;
		}
		if(am.isSpeakerphoneOn()){
			am.setSpeakerphoneOn(false);
		}
		Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] voip on call released!!");
		try {
			if(callid != null && callid.equals(mCurrentCallId)) {
				finishCalling();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void shutDown() {
		if(checkeDeviceHelper() && mCurrentCallId  != null){
			getDeviceHelper().releaseCall(mCurrentCallId);
		}
		super.shutDown();
	}
}
