/*
 * Adds shared call-screen behaviour to an abstract activity that concrete audio and video call
 * screens extend. onCreate registers a VideoCallHandle with the CCPHelper singleton, so call-state
 * messages reach this activity and are turned into the protected onCall* hooks, which are empty
 * here. While the screen is visible, lockScreen and releaseLockScreen take and give back the
 * keyguard, the proximity wake lock and transient audio focus. The activity also toggles mute and
 * speaker state, picks a camera capability index, passes voice data to encryption or decryption by
 * device type, and uses a one-shot receiver for incoming-call broadcasts.
 */
package com.almefen.voip;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.CCP.phone.CameraCapbility;
import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.BaseActivity;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.hisun.phone.core.voice.DeviceListener;
import com.hisun.phone.core.voice.util.Log4Util;
import com.quatetix.smt.exception.SMTException;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public abstract class AudioVideoCallActivity extends BaseActivity{
	protected boolean isConnect = false;
	
	protected boolean isIncomingCall = false;
	
	/**
	 * Set in every onCreate, so it holds the most recently created call screen. It is read by
	 * getInstance and by the released branch of the handler.
	 */
	private static AudioVideoCallActivity instance;
	
	private AudioManager am;

	public VideoCallHandle mVideoCallHandle;

	protected static final String COMINGCALL = "comingcall";

	public int cameraCurrentlyLocked ;
	
	public int defaultCameraId ;
	
	public int mCameraCapbilityIndex;
	
	public boolean isMute=false;
	
	public boolean isHandsfree = false;
	
	boolean isSendNotification = true;
	
	public ImageView mCallHandFree;
	
	public ImageView mCallMute;
	
	PowerManager pm = null;
	
	/**
	 * Equals 60,000 milliseconds.
	 */
	public static final int DELAY_DURATION = 1000*60;
	
	public static final int WHAT_ON_CODE_CALL_STATUS = 11;
	
	public static final int WHAT_ON_SHOW_LOCAL_SURFACEVIEW = 12;
	
	private KeyguardManager.KeyguardLock kl = null;
	
	boolean shutdown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		am = (AudioManager)getSystemService(AUDIO_SERVICE);
		if (pm==null) {
			 pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		}
		mWakeLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK,"easemob");
		mVideoCallHandle = new VideoCallHandle(this);
		CCPHelper.getInstance().setHandler(mVideoCallHandle);
	}
	
	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
	 * screen alive. Messages that arrive after it is collected are dropped.
	 */
	public static class VideoCallHandle extends Handler {
		WeakReference<AudioVideoCallActivity> mActivity ;
		public VideoCallHandle(AudioVideoCallActivity activity) {
			mActivity = new WeakReference<AudioVideoCallActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
				super.handleMessage(msg);
				AudioVideoCallActivity callActivity = mActivity.get();
				if(callActivity!=null){
					// msg.obj is either a plain call id String or a Bundle with optional call id
					// and reason keys. Missing values stay null or UNKNOWN.
					String callid = null;
					DeviceListener.Reason reason = DeviceListener.Reason.UNKNOWN;
					Bundle bundle = null;
					if (msg.obj instanceof String) {
						callid = (String) msg.obj;
					}else if (msg.obj instanceof Bundle) {
						bundle = (Bundle) msg.obj;
						if (bundle.containsKey("com.ccp.phone.callid")) {
							callid = bundle.getString("com.ccp.phone.callid");
						}
						if (bundle.containsKey("com.ccp.phone.reason")) {
							reason = (DeviceListener.Reason) bundle.get("com.ccp.phone.reason");
						}
					}
					// 通话状态变化时取消超时消息
					switch (msg.what) {
					// Only these four states cancel the pending MSG_CALL_PROCESSING timeout;
					// WHAT_ON_CALL_PROCEEDING leaves it queued, so the timeout can still fire after
					// proceeding.
					case CCPHelper.WHAT_ON_CALL_ALERTING:
					case CCPHelper.WHAT_ON_CALL_ANSWERED:
					case CCPHelper.WHAT_ON_CALL_RELEASED:
					case CCPHelper.WHAT_ON_CALL_MAKECALL_FAILED:
						Log4Util.d(CCPHelper.DEMO_TAG, "[CallOutForSDCardActivity] voip on call state change remove message!!");
						this.removeMessages(MSG_CALL_PROCESSING);
						break;
					}
					switch (msg.what) {
					case MSG_CALL_PROCESSING:
						callActivity.onCallTimeOut();
						break;
					case WHAT_ON_CODE_CALL_STATUS:
					case CCPHelper.WHAT_ON_CALL_BACKING:
						if(bundle!=null){
							// Missing bundle keys fall back to a status of -1 and empty phone
							// strings before they are passed to onCallback.
							int status = -1;
							if (bundle.containsKey("com.ccp.phone.cbstate")) {
								status = bundle.getInt("com.ccp.phone.cbstate");
							}
							String self = "";
							if (bundle.containsKey("com.ccp.phone.selfphone")) {
								self = bundle.getString("com.ccp.phone.selfphone");
							}
							String dest = "";
							if (bundle.containsKey("com.ccp.phone.destphone")) {
								dest = bundle.getString("com.ccp.phone.destphone");
							}
							callActivity.onCallback(status, self, dest);
						}
						break;
					case CCPHelper.WHAT_ON_CALL_ALERTING:
						callActivity.onCallAlerting(callid);
						break;
					case CCPHelper.WHAT_ON_CALL_ANSWERED:
						callActivity.onCallAnswered(callid);
						break;
					case CCPHelper.WHAT_ON_CALL_RELEASED:
						// The flag set here stops onPause from posting the calling notification
						// once the call has ended.
						AudioVideoCallActivity.instance.shutdown = true;
						callActivity.onCallReleased(callid);
						break;
					case CCPHelper.WHAT_ON_CALL_PROCEEDING:
						callActivity.onCallProceeding(callid);
						break;
					case CCPHelper.WHAT_ON_CALL_MAKECALL_FAILED:
						callActivity.onMakeCallFailed(callid, reason);
						break;
					default:
						break;
					}
				}
		}
	}
	
	/**
	 * 自定义Handle 中业务处理 
	 */
	
	public VideoCallHandle getCallHandler() {
		return mVideoCallHandle;
	}
	
	public void setCallHandler(VideoCallHandle mCallHandler) {
		mVideoCallHandle = mCallHandler;
	}
	
	/**
	 * Copies the device helper's actual mute and loudspeaker state into the flags used by the
	 * toggle methods. If the helper is unavailable or throws, the flags keep their previous
	 * values.
	 */
	public void initCallTools(){
		if (checkeDeviceHelper()) {
			try {
				isMute = getDeviceHelper().getMuteStatus();
				isHandsfree = getDeviceHelper().getLoudsSpeakerStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void lockScreen() {
		SMTLog.d("###", "lockScreen");
		KeyguardManager km = 
		        (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);  
              // The keyguard is disabled only when input is currently restricted. kl stays null
              // otherwise, so releaseLockScreen re-enables only a lock it disabled itself.
              if (km.inKeyguardRestrictedInputMode()) {
            	  // 锁屏状态
		          // 构造键盘锁  
		          kl = km.newKeyguardLock("easemob"); 
		          //禁用显示键盘锁定  
		          kl.disableKeyguard(); 

		       } 
             // The isHeld check keeps repeated onResume calls from acquiring the lock again.
             if (mWakeLock != null && !mWakeLock.isHeld()) {
            	 mWakeLock.acquire();
             }
             // The focus is given back in releaseLockScreen and onDestroy.
             am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	public void releaseLockScreen() {
		am.abandonAudioFocus(mAudioFocusListener);
		SMTLog.d("###", "releaseLockScreen");
		if (kl!=null) {
	          //恢复键盘锁，并解除禁用  
			kl.reenableKeyguard();  
		}
		// A RuntimeException from release is swallowed, so teardown in onDestroy goes on.
		try {
			if(mWakeLock!=null&&mWakeLock.isHeld())
				mWakeLock.release();
		} catch (RuntimeException e) {}
	}
	
	PowerManager.WakeLock mWakeLock;
	
	public static AudioVideoCallActivity getInstance() {
		return instance;
	}
	
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener(){

		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.e("0000", focusChange+"");
		}
		
	};
	
	/**
	 * Returns early when already finishing, so repeated failures show the toast and call finish
	 * only once.
	 */
	public void shutDown(){
		if (isFinishing()) {
			return ;
		}
		Toast.makeText(instance, "网络连接失败！", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * Used as the level flag for the wake lock created in onCreate.
	 */
	static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
	
	
	/**
	 * Empty hooks that subclasses override. Each one is invoked from VideoCallHandle.handleMessage
	 * for its matching message code.
	 */
	protected void onCallback(int cbstate,String selfphone,String destphone){
		
	}
	
	protected void onCallProceeding(String callId) {
	}
	
	/**
	 * 呼出失败，需要显示失败原因
	 * @param error
	 * @param callId
	 */
	protected void onMakeCallFailed(String callId,DeviceListener.Reason error) {
		
	}
	protected void onCallReleased(String callId) {
		
	}
	
	protected void onCallTimeOut() {
		
	}
	
	protected void onCallAnswered(String callId) {
		
	}
	
	protected void onCallAlerting(String callId) {
		
	}
	
	/**
	 * Asks the helper to flip mute, then reads the status back, so the icon shows the real state
	 * and not the requested one. Any exception leaves the icon unchanged.
	 */
	public void setMuteUI(){
		try {
			if(checkeDeviceHelper()){
				getDeviceHelper().setMute(!isMute);
			}
			isMute=getDeviceHelper().getMuteStatus();
			if (isMute) {
				mCallMute.setImageResource(R.drawable.icon_mute_on);
			} else {
				mCallMute.setImageResource(R.drawable.icon_mute_normal);
			}
		} catch (Exception e) {
			if(e!=null&&e.getMessage()!=null){
				SMTLog.d(AudioVideoCallActivity.class.getSimpleName(), e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * When the helper is unavailable, the flag is not changed and the icon is redrawn from the
	 * cached isHandsfree value.
	 */
	public void sethandfreeUI(){
		try {
			if(checkeDeviceHelper()){
				getDeviceHelper().enableLoudsSpeaker(!isHandsfree);
				isHandsfree = getDeviceHelper().getLoudsSpeakerStatus();
			}
			if (isHandsfree) {
				
				mCallHandFree.setImageResource(R.drawable.icon_speaker_on);
			} else {
				mCallHandFree.setImageResource(R.drawable.icon_speaker_normal);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void onResume() {
		super.onResume();
		lockScreen();
		// The calling notification that onPause posts is removed whenever the screen is visible
		// again.
		CCPNotificationManager.cancleCCPNotification(this, CCPNotificationManager.CCP_NOTIFICATOIN_ID_CALLING);
		System.out.println("------onResume---");
	}
	
	protected void onPause() {
		super.onPause();
		// Posts the ongoing-call notification when the screen leaves the foreground, unless a
		// released message has set shutdown.
		if(!shutdown&&isSendNotification)
		{
			CCPNotificationManager.showCallingNotication(this,"正在进行加密通话中", null, true, isIncomingCall);
			isSendNotification = true;
		}
	}
	
	/**
	 * Undoes lockScreen, removes the notification and the incoming-call receiver, and returns the
	 * audio mode to normal.
	 */
	protected void onDestroy() {
		releaseLockScreen();
		super.onDestroy();
		CCPNotificationManager.cancleCCPNotification(this, CCPNotificationManager.CCP_NOTIFICATOIN_ID_CALLING);
		unregistReceiver();
		am.abandonAudioFocus(mAudioFocusListener);
		am.setMode(AudioManager.MODE_NORMAL);
	}
	
	protected void doHandUpReleaseCall(){
		
	}
	

	/**
	 * 获取高宽像素的索引
	 * @param caps
	 */
	public void comportCapbilityIndex(CameraCapbility[] caps) {
		// Finds the index with the smallest width*height. For example, index 0 at 640x480 (307200)
		// and index 1 at 320x240 (76800) sort to 76800 first, so mCameraCapbilityIndex becomes 1.
		// An entry whose index is not below the array length is skipped, so its slot stays 0 and
		// sorts first. A null array leaves the field unchanged.
		if (caps!=null) {
			int[] pixel = new int[caps.length];
			int[] sortedPixel = new int[caps.length];
			for (CameraCapbility cap : caps) {
				if (cap.index<pixel.length) {
					pixel[cap.index] = cap.width*cap.height;
				}
			}
			System.arraycopy(pixel, 0, sortedPixel, 0, caps.length);
			Arrays.sort(sortedPixel);
			for (int i = 0; i < caps.length; i++) {
				if (pixel[i]==sortedPixel[0]) {
					this.mCameraCapbilityIndex = i;
					break;
				}
			}
		}
	}
	
	/**
	 * 加密/解密
	 * 
	 * @param data
	 * @param transDirection 1 加密，0 解密，其他原样返回
	 * @return
	 */
	public byte[] eny(byte[] data, int transDirection) {
		// Stays null when the device type is not 1, 2 or 5, or when the SMT call throws
		// SMTException. Any direction other than 1 or 0 returns data unchanged.
		byte[] result = null;
		if (transDirection == 1) {
			try {
				// Device types 1 and 5 use the application's SMT API instance, and type 2 uses the
				// static nfcApi.
				if (PreferenceUtils.getInstance(CTX).getDeviceType() == 1 || PreferenceUtils.getInstance(CTX).getDeviceType() == 5) {
					result = ((BusinesslinkApplication) getApplication()).getSMTApi().SMT_Encrypt(data);
				} else if (PreferenceUtils.getInstance(CTX).getDeviceType() == 2) {
					result = BusinesslinkApplication.nfcApi.SMT_Encrypt(data);
				}
			} catch (SMTException e) {
				SMTLog.d("AudioVideoCall-eny", "###:" + e.getMessage() + "code:" + e.getErrCode() + ",msg:" + e.getErrMsg());
				e.printStackTrace();
			}
		} else if (transDirection == 0) {
			try {
				if (PreferenceUtils.getInstance(CTX).getDeviceType() == 1 || PreferenceUtils.getInstance(CTX).getDeviceType() == 5) {
					result = ((BusinesslinkApplication) getApplication()).getSMTApi().SMT_Decrypt(data);
				} else if (PreferenceUtils.getInstance(CTX).getDeviceType() == 2) {
					result = BusinesslinkApplication.nfcApi.SMT_Decrypt(data);
				}
			} catch (SMTException e) {
				SMTLog.d("AudioVideoCall-eny", "###:" + e.getMessage() + "code:" + e.getErrCode() + ",msg:" + e.getErrMsg());
				e.printStackTrace();
			}
		}else{
			result = data;
			SMTLog.d("AudioVideoCall-eny", "##################################################");
		}
		return result;

	}
	
	/**
	 * Message code for the call timeout. The handler turns it into onCallTimeOut, and any of the
	 * four state messages listed in the handler remove it from the queue.
	 */
	public static final int MSG_CALL_PROCESSING = 0x1;
	
	protected ComingCallReceiver comingCallReceiver;
	
	public class ComingCallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(COMINGCALL)){
				fixCallInterface();
			}
		}
	}
	
	
	protected void registReceiver(){
		{
			// Marks an outgoing call app-wide for as long as the receiver is registered.
			// unregistReceiver clears the flag.
			BusinesslinkApplication.isOutgoingCall = true;
			if (comingCallReceiver == null) {
				comingCallReceiver = new AudioVideoCallActivity.ComingCallReceiver();
			}
			 // Listens only for the COMINGCALL action, which ComingCallReceiver checks again
			 // before reacting.
			 registerReceiver(comingCallReceiver, new IntentFilter(AudioVideoCallActivity.COMINGCALL));
		}
	}
	
	protected void unregistReceiver(){
		// Setting the field to null makes later calls, such as the one from onDestroy after
		// fixCallInterface, do nothing, so the receiver is not unregistered twice.
		if(comingCallReceiver!=null){
			{
				unregisterReceiver(comingCallReceiver);
				comingCallReceiver = null;
				BusinesslinkApplication.isOutgoingCall = false;
			}
		}
	}

	/**
	 * 来电提醒修复界面
	 * */
	protected void fixCallInterface() {
		// The receiver removes itself on its first COMINGCALL broadcast, so each registration
		// handles at most one incoming-call event unless a subclass overrides this.
		unregistReceiver();
	}
	
}
