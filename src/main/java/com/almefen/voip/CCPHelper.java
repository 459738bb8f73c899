/*
 * Wraps the CCP voice SDK lifecycle in a lazily created singleton. registerCCP stores a result
 * callback and starts CCPCall.init. A successful init reaches onInitialized, which builds the
 * Device from stored account preferences and the host and port resources, routes incoming calls to
 * an activity chosen by device type, and sets codecs. Connection results go to the registration
 * callback when one is set and otherwise become broadcasts. Per-call events are posted as Messages
 * to the Handler given to setHandler, so a screen must install its handler to receive them.
 */
package com.almefen.voip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.R;
import com.hisun.phone.core.voice.CCPCall;
import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.DeviceListener;
import com.hisun.phone.core.voice.listener.OnVoIPListener;
import com.hisun.phone.core.voice.util.Log4Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 这里把CCPCallService的基本操作代码封装在一起方便调用
 */
public class CCPHelper implements CCPCall.InitListener,DeviceListener, OnVoIPListener {

	public static final String DEMO_TAG = "CCP_Demo";
	
	/**
	 * Distinct codes used both as Message.what for the Handler and as the state passed to
	 * RegistCallBack.onRegistResult, so receivers can switch on a single value.
	 */
	public static final int WHAT_ON_CONNECT = 0x2000;
	public static final int WHAT_ON_DISCONNECT = 0x2001;
	public static final int WHAT_ON_CALL_ALERTING = 0x2002;
	public static final int WHAT_ON_CALL_ANSWERED = 0x2003;
	public static final int WHAT_ON_CALL_PAUSED = 0x2004;
	public static final int WHAT_ON_CALL_PAUSED_REMOTE = 0x2005;
	public static final int WHAT_ON_CALL_RELEASED = 0x2006;
	public static final int WHAT_ON_CALL_PROCEEDING = 0x2007;
	public static final int WHAT_ON_CALL_TRANSFERED = 0x2008;
	public static final int WHAT_ON_CALL_MAKECALL_FAILED = 0x2009;
	public static final int WHAT_INIT_ERROR = 0x200a;
	public static final int WHAT_ON_CALL_BACKING = 0x201b;

    public static final int WHAT_ON_CHATROOM_SIP_MESSAGE = 0x205C;
    public static final int WHAT_ON_CHATROOM_MEMBERS = 0x205D;
	public static final int WHAT_ON_CHATROOM_LIST = 0x205E;

    public static final int WHAT_ON_CHATROOM = 0x206A;
    public static final int WHAT_ON_CHATROOM_INVITE = 0x206B;
    public static final int WHAT_ON_MIKE_ANIM = 0x206C;
    public static final int WHAT_ON_CNETER_ANIM = 0x206D;
    public static final int WHAT_ON_VERIFY_CODE = 0x206E;

    public static final int WHAT_ON_CHATROOMING = 0x207A;
    public static final int WHAT_ON_CHATROOM_KICKMEMBER = 0x207B;

    public static final int WHAT_ON_SEND_MEDIAMSG_RES = 0x208A;
    public static final int WHAT_ON_NEW_MEDIAMSG = 0x208B;
    public static final int WHAT_ON_RECEIVE_SYSTEM_EVENTS = 0x208C;

	/**
	 * Taken from the application object by getInstance; release sets it to null.
	 */
	private Context context;
	/**
	 * Null until onInitialized creates the device successfully; callers of getDevice must allow
	 * for null before then.
	 */
	private Device device;
	private Handler handler;
	
	/**
	 * When non-null, connect, disconnect and init-error results go here instead of being
	 * broadcast.
	 */
	private RegistCallBack mCallback;
	
	private static CCPHelper sInstance;
	
	/**
	 * Built on first call with the application object as context and no callback; after release
	 * clears sInstance, the next call builds a fresh helper.
	 */
	public static CCPHelper getInstance() {
		if (sInstance == null) {
			sInstance = new CCPHelper(BusinesslinkApplication.getInstance());
		}
		return sInstance;
	}
	
	/**
	 * 
	 * @param context 
	 * @param rcb 注册回掉对象
	 */
	private CCPHelper(Context context,RegistCallBack rcb) {
		this.context = context;
		mCallback = rcb;
	}
	
	private CCPHelper(Context context) {
		this(context,null);
	}
	
	/**
	 * The callback is stored before init because onError and onConnected read it; the init result
	 * comes back through onInitialized or onError.
	 */
	public void registerCCP(RegistCallBack rcb) {
		setRegistCallback(rcb);
		Log4Util.init(true);
		Log4Util.setPrint(true);
		CCPCall.init(context, this);
		
		Log4Util.d(DEMO_TAG, "[VoiceHelper] CCPCallService init");
	}

	@Override
	public void onInitialized() {
		Log.i("info", "onInitialized!");
		try {
			
			// Exceptions from device creation are only printed, so a failure leaves device null
			// and notifies no callback.
			createDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}   
	}
	
	/**
	 * Reads the four account values from preferences on every call, so the device uses whatever
	 * account is stored at init time.
	 */
	private void createDevice() throws Exception {
		
		
		String voipAccount = PreferenceUtils.getInstance(context).getVoipAccount();
		String subVoipAccount = PreferenceUtils.getInstance(context).getSubVoipAccount();
		String voipPwd = PreferenceUtils.getInstance(context).getVoipPwd();
		String subVoipPwd = PreferenceUtils.getInstance(context).getSubVoipPwd();
		
		// Key names are the ones CCPCall.createDevice reads; the host and port come from string
		// resources.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("ccp_key_ip",
				context.getString(R.string.CCP_HOST));
		properties.put("ccp_key_port",
				context.getString(R.string.CCP_PORT));
		properties.put("ccp_key_sid", voipAccount);
		properties.put("ccp_key_pwd", voipPwd);
		properties.put("ccp_key_subid", subVoipAccount);
		properties.put("ccp_key_subpwd", subVoipPwd);
		properties.put("ccp_key_useragent", BusinesslinkApplication.getInstance().getUser_Agent());
		
		device = CCPCall.createDevice(this, properties);

		// Device types 1 and 5 map to the SD-card incoming screen and type 2 maps to the NFC
		// screen. The resulting PendingIntent is what the SDK fires for an incoming call.
		Class classTarget = null;
		if (PreferenceUtils.getInstance(context).getDeviceType() == Integer
				.valueOf("1") || PreferenceUtils.getInstance(context).getDeviceType() == 5) {
			classTarget = CallInForSDCardActivity.class;
		} else if (PreferenceUtils.getInstance(context).getDeviceType() == Integer.valueOf("2")) {
			classTarget = CallInForNFCActivity.class;
		}
		 
		Intent intent = new Intent(context, classTarget);

	    // Request code 0 with FLAG_UPDATE_CURRENT means a later device creation updates the same
	    // PendingIntent instead of adding another.
	    PendingIntent pedingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
	     
		device.setIncomingIntent(pedingIntent);
		
		// iLBC and SILK 8k are switched off and G.729 is switched on explicitly.
		device.setCodecEnabled(Device.Codec.Codec_iLBC,false);
		device.setCodecEnabled(Device.Codec.Codec_SILK8K,false);
		device.setCodecEnabled(Device.Codec.Codec_G729,true);
		// Without this registration, none of the call callbacks below would reach this object.
		device.setOnVoIPListener(this);
		
		Log4Util.d(DEMO_TAG, "[onInitialized] sdk init success. done");
	}

	@Override
	public void onError(Exception exception) {
		Log.i("info", "onError!");
		Log4Util.d(DEMO_TAG, "[onError] SDK init error , "+exception.getMessage());
		// The callback receives WHAT_INIT_ERROR plus the exception text. The SDK is then shut
		// down, so registerCCP has to run again to retry.
		if (mCallback != null) {
			mCallback.onRegistResult(WHAT_INIT_ERROR, "SDK初始化错误, "+exception.getMessage());
		}
		CCPCall.shutdown();
	}
	
	
	
	/**
	 * Call events are posted to this handler. While it is null, sendTarget blocks and waits for
	 * one.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}


	public Device getDevice() {
		return device;
	}
    /**
     * Start time of the current wait in sendTarget, kept as a field.
     */
    long waitStart=0;
    /**
     * Polls for a handler every 80 ms for up to 3200 ms, about 40 checks, blocking the SDK's
     * calling thread. If none appears, the event is dropped. Interrupts during the sleep are
     * swallowed and polling continues.
     */
    private void sendTarget(int what, Object obj){
    	waitStart= System.currentTimeMillis();
		while(handler == null && (System.currentTimeMillis()-waitStart) <3200){
			Log4Util.d(DEMO_TAG, "[VoiceHelper] handler is null, activity maybe destory, wait...");
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {}
		}
		if(handler == null){
			Log4Util.d(DEMO_TAG, "[VoiceHelper] handler is null, need adapter it.");
			return;
		}
		// Message.obtain(handler) sets the target, so sendToTarget delivers on the handler's own
		// thread.
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.obj = obj;
		msg.sendToTarget();
	}
	
	
	@Override
	public void onConnected() {
		Log.i("info", "onconnected!");
		Log4Util.d(DEMO_TAG, "[VoiceHelper - onConnected]Connected on the cloud communication platform success..");
		
		// A registration callback takes priority; the broadcast is only a fallback when none is
		// set.
		if (mCallback != null) {
			mCallback.onRegistResult(WHAT_ON_CONNECT, "Connected on the cloud communication platform success");
		}else{
			context.sendBroadcast(new Intent(
				 	"com.almefen.demo.INTENT_CONNECT_CCP")
	       	);
		}
	}

	@Override
	public void onDisconnect(Reason reason) {
		Log.i("info", "onDisconnect!");
		if(mCallback != null){
			mCallback.onRegistResult(WHAT_ON_DISCONNECT, reason.toString());
		}else{
			if(reason == Reason.KICKEDOFF){
				Log4Util.d(DEMO_TAG, "Login account in other places.");
		        context.sendBroadcast(new Intent(
				 	"com.almefen.demo.INTENT_KICKEDOFF")
		       	);
			}else if(reason == Reason.INVALIDPROXY){
				Log4Util.d(DEMO_TAG, reason.getValue());
		        context.sendBroadcast(new Intent(
				 	"com.almefen.demo.INTENT_INVALIDPROXY")
	       	    );
			}else{
				try {
					AudioVideoCallActivity.getInstance().shutDown();
				} catch (Exception e) {
				}
		        context.sendBroadcast(new Intent(
				 	"com.almefen.demo.INTENT_DISCONNECT_CCP")
		       	);
				Log4Util.d(DEMO_TAG, "[VoiceHelper - onDisconnect]Can't connect the cloud communication platform, please check whether the network connection,");
			}
		}
	}

	@Override
	public void onCallAlerting(String callid) {
		sendTarget(WHAT_ON_CALL_ALERTING, callid);
	}

	@Override
	public void onCallAnswered(String callid) {
		sendTarget(WHAT_ON_CALL_ANSWERED, callid);
	}

	/**
	 * Pause events are accepted but not forwarded to the handler.
	 */
	@Override
	public void onCallPaused(String callid) {
		
	}

	@Override
	public void onCallPausedByRemote(String callid) {
		
	}

	@Override
	public void onCallProceeding(String callid) {
		sendTarget(WHAT_ON_CALL_PROCEEDING, callid);
	}

	@Override
	public void onCallReleased(String callid) {
		sendTarget(WHAT_ON_CALL_RELEASED, callid);
	}

	@Override
	public void onCallTransfered(String callid, String destionation) {
		// The handler reads these bundle keys back for the call id and the transfer target.
		Bundle b = new Bundle();
		b.putString("com.ccp.phone.callid", callid);
		b.putString("com.ccp.phone.destionation", destionation);
		sendTarget(WHAT_ON_CALL_TRANSFERED, b);
	}
	
	@Override
	public void onMakeCallFailed(String callid, Reason reason) {
		Bundle b = new Bundle();
		b.putString("com.ccp.phone.callid", callid);
		// Reason is an enum, so it travels in the bundle as a Serializable.
		b.putSerializable("com.ccp.phone.reason", reason);
		sendTarget(WHAT_ON_CALL_MAKECALL_FAILED, b);
	}

	@Override
	public void onCallback(int state, String fromPhone, String toPhone) {
		Bundle b = new Bundle();
		// Carries the callback-call state along with both phone numbers under fixed keys.
		b.putInt("com.ccp.phone.cbstate", state);
		b.putString("com.ccp.phone.selfphone", fromPhone);
		b.putString("com.ccp.phone.destphone", toPhone);
		sendTarget(WHAT_ON_CALL_BACKING, b);
	}
	

	
	/**
	 * Clears every reference, including the singleton, so later events find a null handler and are
	 * dropped after the wait.
	 */
	public void release() {
		context = null;
		device = null;
		handler = null;
		sInstance = null;
	}

	/**
	 * Media negotiation events are only logged.
	 */
	@Override
	public void onCallMediaUpdateRequest(String callid, int mediatype) {
		Log4Util.d(DEMO_TAG, "[onCallMediaUpdateRequest ]  callid="+callid+", reason="+mediatype);
	}



	@Override
	public void onCallMediaUpdateResponse(String callid, int mediatype) {
		Log4Util.d(DEMO_TAG, "[onCallMediaUpdateResponse ]  callid="+callid+", reason="+mediatype);
	}

	@Override
	public void onCallVideoRatioChanged(String callid, String encodepro) {
		Log4Util.d(DEMO_TAG, "[onCallVideoRatioChanged ]  callid="+callid+", resolution="+encodepro);
		
	}

	@Override
	public void onCallMediaInitFailed(String callid, int reason) {
		Log4Util.d(DEMO_TAG, "[onCallMediaInitFailed ]  callid="+callid+", reason="+reason);
	}

	@Override
	public void onFirewallPolicyEnabled() {
		// Relies on context being non-null, which it is until release.
		Intent intent = new Intent("com.almefen.demo.INTENT_P2P_ENABLED");
		context.sendBroadcast(intent);
	}
	
	
	@Override
	public void onReceiveEvents(CCPEvents events) {
		Log4Util.d(DEMO_TAG, "Receive CCP events , "+events);
		// Of all CCP events, only SYSCallComing is forwarded, with an empty bundle.
		if(events == CCPEvents.SYSCallComing){
			Bundle b = new Bundle();
			sendTarget(WHAT_ON_RECEIVE_SYSTEM_EVENTS, b);
		}
	}

	@Override
	protected void finalize(){
		if(device != null){
			device.release();
			device = null;
			sInstance = null;
		}
	}

	public void setRegistCallback(RegistCallBack rcb) {
		this.mCallback = rcb;
	}
	
	

	
	/**
	 * State is one of the WHAT_ codes above; the string is a human-readable detail.
	 */
	static public interface RegistCallBack {
		 void onRegistResult(int State, String ErrorString) ;
	}

	@Override
	public void onTransferStateSucceed(String callId, boolean isTransferSucceed) {
		System.out.println("======================onTransferStateSucceed=========================");
	}

}
