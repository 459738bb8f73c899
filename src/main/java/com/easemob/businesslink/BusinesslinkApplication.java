/*
 * Holds process-wide state for the app and wires the chat, user, encryption and calling libraries
 * together at startup. onCreate stops early unless the process name for this pid can be resolved;
 * otherwise it reads the app key and REST host from manifest metadata and configures chat options,
 * the encrypt provider, a command processor and a connection listener. A timer started by
 * startVerify posts to mHandler every five minutes, and verify then decides whether to show the
 * passcode screen. Static lists and fields track open activities, screen metrics and the lazily
 * built SMTApi. getUserPinCode looks up pin codes in the user table, then the stranger table, then
 * through the queryUsers REST call.
 */
package com.easemob.businesslink;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.easemob.businesslink.activity.MainActivity;
import com.easemob.businesslink.activity.PasscodeUnlockActivity;
import com.easemob.businesslink.dao.MyCmdProcessor;
import com.easemob.businesslink.dao.MyEncryptProvider;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.Constant;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUser;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.hisun.phone.core.voice.Build;
import com.hisun.phone.core.voice.CCPCall;
import com.hisun.phone.core.voice.util.Log4Util;
import com.quatetix.smt.SMTFactory;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.exception.SMTException;
import com.almefen.voip.CCPHelper;
import com.ixsarex.chat.ConnectionListener;
import com.ixsarex.chat.EMChat;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMChatOptions;
import com.ixsarex.chat.EMCmdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application基类，用于保存和doVoipBack_getCallBack接整个app的配置信息
 * 
 */
public class BusinesslinkApplication extends Application {
	private static final String TAG = "BusinesslinkApplication";
	/**
	 * Set first thing in onCreate, so it is null until onCreate runs; static helpers and the inner
	 * listener reach the Application through it.
	 */
	public static BusinesslinkApplication instance = null;
	/**
	 * These four screen values are filled once by getDensity during onCreate.
	 */
	public static float density;
	public static int width;
	public static int height;
	public static int densityDpi;
	/**
	 * verify launches the passcode screen only while this is false.
	 */
	public static boolean IS_SHOW = false;
	/**
	 * Both values come from manifest metadata in onCreate, with an empty default; logout also uses
	 * APPKEY as the prefix of its loggedin preference key.
	 */
	public static String APPKEY = "";
	public static String USER_SERVER = "";
	public final String PREF_USERNAME = "username";
	private static final String PREF_PWD = "pwd";
	private String userName = null;
	private String password = null;
	public static final int GET_PINCODE_TYPE_NORMAL = 1;
	public static final int GET_PINCODE_TYPE_NETWORK = 2;
	public static SMTApi nfcApi=null;
	public int TabMainActivity=0;
	/**
	 * Uptime in milliseconds of the last touch recorded by setLastTouchTime. It starts at 0, so
	 * before any touch verify treats the whole uptime as idle time.
	 */
	long lastTimeMillis=0;
	public static boolean isOutgoingCall = false;
	public static byte[] key = new byte[16];
	/**
	 * Cached by getSMTApi. It stays null until one device type branch builds an instance, so each
	 * call retries creation until one succeeds.
	 */
	private static SMTApi smtApi = null;
	public static List<String> destroyMsg=new ArrayList<String>();
	/**
	 * Plain unsynchronized list shared by the static add, remove, exit and clear helpers below.
	 */
	public static List<Activity> runingActivities=new ArrayList<Activity>();
	/**图片用户头像*/
	public Bitmap myHeadBm;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the Application, so
	 * messages posted from the Timer thread run verify on that thread.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			verify();
		};
	};
	/**定时器*/
	private static Timer timer;
	private static TimerTask timerTask;
	/**
	 * Guards startVerify against scheduling the same TimerTask twice, which Timer rejects.
	 * stopVerify resets it together with timer and task.
	 */
	private static boolean isRunning;
	/**
	 * Intent extra key, followed by its three values for free, direct and callback VoIP dialing,
	 * and two further extra keys.
	 */
	public static final String VALUE_DIAL_MODE = "mode";//手机模式呼叫VoIP,直呼VoIP,回拨VoIP
	public static final String VALUE_DIAL_MODE_FREE = "voip_talk";//手机模式呼叫VoIP
	public static final String VALUE_DIAL_MODE_DIRECT = "direct_talk";//直呼VoIP
	public static final String VALUE_DIAL_MODE_BACK = "back_talk";//回拨VoIP
	public static final String VALUE_DIAL_VOIP_INPUT = "VoIPInput";//传递参数
	public static final String VALUE_DIAL_SOURCE_PHONE = "srcPhone";//传递参数
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// onCreate runs once in every process of the app. getAppName resolves a name only for
		// processes whose name is also a package name, so runs in other processes stop here before
		// the SDKs are initialized.
		int pid = android.os.Process.myPid();
		String processAppName = getAppName(pid);

		if (processAppName == null ||processAppName.equals("")) {
			// 找不到当前pid对应的进程名，不做初始化
			return;
		}
		// 获取环信APP_KEY和平台提供的REST服务器HOST
		APPKEY = CommonUtils.getMetaDataValue(instance,"EASEMOB_APPKEY","");
		USER_SERVER=CommonUtils.getMetaDataValue(instance,"EASEMOB_API_URL","");
		// The user library receives the same app key before its init further down.
		EaseMobUserConfig.getInstance().APPKEY=APPKEY;
		//获取屏幕属性
		getDensity();
		
		//初始化环信SDK
		EMChat.getInstance().setDebugMode(true);// 开启sdklog
		Log4Util.init(true);
		
	    //证书路径
		Constant.SOFT_CERT_FILE_PATH=getFilesDir().getAbsolutePath()+"/";
		
		Constant.SOFT_CERT_FILE_NAME = PreferenceUtils.getInstance(instance).getSoftCertFileName();
		
		// Both SDKs must be initialized with the application context before the chat options below
		// are read and changed.
		EMChat.getInstance().init(instance.getApplicationContext());
		EaseMobUser.getInstance().init(instance.getApplicationContext());
		
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		// Messages are encrypted through the MyEncryptProvider set below, while the local message
		// database is left unencrypted.
		options.setUseEncryption(true);
		options.setMsgdbEncrypt(false);
		options.setShowNotificationOnBackgroud(true);
		// 设置为需要服务器确认
		options.setRequireServerAck(true);
		// The changed options are written back explicitly before the provider and listeners are
		// registered.
		EMChatManager.getInstance().setChatOptions(options);
		EMChatManager.getInstance().setEncryptProvider(new MyEncryptProvider());

		EMCmdManager.getInstance().addCmdProcessor(new MyCmdProcessor());
		EMChatManager.getInstance().addConnectionListener(new MyConnectionListener());
	}

	
	/**
	 * 取屏幕属性
	 */
	public void getDensity() {
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		width = dm.widthPixels;// 像素
		height = dm.heightPixels;// 像素
		density = dm.density;// 像素比例
		densityDpi = dm.densityDpi;
	}

	
	/**
	 * Acts only on disconnects whose error text contains "conflict": it reopens MainActivity with
	 * the conflict extra set. All other callbacks are empty.
	 */
	class MyConnectionListener implements ConnectionListener{

		@Override
		public void onReConnecting() {}

		@Override
		public void onReConnected() {}

		@Override
		public void onDisConnected(String errorString) {
			if(errorString!=null&&errorString.contains("conflict")){
				Intent intent = new Intent(BusinesslinkApplication.getInstance(), MainActivity.class);
				// NEW_TASK is required because startActivity is called on the Application context,
				// not on an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("conflict", true);
				startActivity(intent);
			}
		}

		@Override
		public void onConnecting(String progress) {}

		@Override
		public void onConnected() {}
		
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * uptimeMillis does not advance during deep sleep, so time the device spends asleep does not
	 * count toward the idle limit in verify.
	 */
	public void setLastTouchTime(){
		lastTimeMillis=SystemClock.uptimeMillis();
	}
	/**
	 * All four conditions must hold: this package owns the top task, a lock password is stored,
	 * IS_SHOW is false, and at least 300000 ms have passed since the last touch. For example, a
	 * last touch at uptime 1000000 and a check at 1300000 give exactly 300000, which triggers the
	 * screen.
	 */
	public void verify(){
		boolean isTopRunning = isRunningForeground(getApplicationContext());
		if (isTopRunning && DefaultAppLock.getInstance(instance).isPasswordLocked()
				&& !IS_SHOW && SystemClock.uptimeMillis()-lastTimeMillis>=1000*60*5) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(),PasscodeUnlockActivity.class);
			intent.putExtra(PasscodeUnlockActivity.INTENT_MODE, PasscodeUnlockActivity.GESTURE_MODE_VERIFY);
			// Also needs NEW_TASK because the launch comes from the Application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Creates the timer and task on first use and schedules the task with a five-minute delay and
	 * a five-minute period. Each tick only posts an empty message, so verify runs on the handler's
	 * thread. Calling it again while the task is running does nothing.
	 */
	public void startVerify(){
		if(timer==null){
			timer=new Timer();
		}if(timerTask==null){
		timerTask=new TimerTask() {
		@Override
		public void run() {
				mHandler.sendEmptyMessage(0);
			}
		};
		}
		if(!isRunning){
			timer.schedule(timerTask, 1000*60*5,1000*60*5);
			isRunning=true;
		}
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so both timer and task are dropped and the next
	 * startVerify builds new ones.
	 */
	public static void stopVerify(){
        if(timer!=null){
            timer.cancel();
            timer=null;
		}
		if(timerTask!=null){
			timerTask.cancel();
			timerTask=null;
		}
		isRunning=false;
	}
	/**
	 * Looks only at the single most recent task from getRunningTasks(1) and compares the package
	 * of its top activity with ours. An empty task list counts as background.
	 */
	public  boolean isRunningForeground(Context context){ 
		 ActivityManager am = (ActivityManager) (context.getSystemService(ACTIVITY_SERVICE)); 
		 List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		 if (tasks.isEmpty()) { return false; }
		 ComponentName cn = tasks.get(0).topActivity; 
		 String currentPackageName = cn.getPackageName(); 
		 if(!TextUtils.isEmpty(currentPackageName) &&  currentPackageName.equals(getPackageName())) { return true ; } 
		 return false ; 
	 } 
	public static void addActivity(Activity act){
		runingActivities.add(act);
	}
	public static void removeActivity(Activity act){
		runingActivities.remove(act);
	}
	/**
	 * Finishes and removes every registered activity. The i-- after each removal keeps the index
	 * at 0, so the loop drains the shrinking list. Then it stops the verify timer and ends the
	 * process.
	 */
	public static void exitAllActivity(Context ct){
		if(null!=runingActivities){
			for(int i = 0; i <runingActivities.size();i++){
				Activity activity=runingActivities.get(i);
				activity.finish();
				runingActivities.remove(activity);
				i--;
			}
		}
		stopVerify();
		System.exit(0);
	}
	/**
	 * Finishes every registered activity whose simple class name differs from current's, so
	 * current and any other instance of its class stay in the list. The i-- keeps the index on the
	 * element that moved into the freed slot.
	 */
	public static void clearAllActivity(Activity current){
		for(int i = 0; i <runingActivities.size();i++){
			Activity activity=runingActivities.get(i);
			String name=current.getClass().getSimpleName();
			if(!name.equals(activity.getClass().getSimpleName())){
				activity.finish();
				runingActivities.remove(activity);
				i--;
			}
		}
	}
	public static BusinesslinkApplication getInstance() {
		return instance;
	}

	/**
	 * 退出登录
	 */
	public void logout() {
		EMChatManager.getInstance().logout();
		// 清空密码
		setPassword(null);
		EMUserManager.getInstance().logout();
		CCPCall.shutdown();
		CCPHelper.getInstance().release();
		PreferenceManager.getDefaultSharedPreferences(instance).edit()
				.putBoolean(APPKEY + "loggedin", false).commit();
	}
	/**获取加密SDK接口  
	 * @return SMTApi  当在初始化文件时候，返回null
	 */
	
	
	public SMTApi getSMTApi() {
		if (null == smtApi) {
			try {
				if (PreferenceUtils.getInstance(this).getDeviceType() == Integer.valueOf("1")) {
					Log.i("jdoe", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
					if(!CommonUtils.isExitsSdcard()){
						return null;
					}
			    	smtApi=SMTFactory.getInstance(instance, getString(R.string.Encrypt_Host), Integer.valueOf(getString(R.string.Encrypt_Port)));
				} else if (PreferenceUtils.getInstance(this).getDeviceType() == Integer.valueOf("2")) {
					String currentUsername = EMUserManager.getInstance().getCurrentUserName();
					File sdcardPath = Environment.getExternalStorageDirectory();
					File zipFile = new File(sdcardPath, currentUsername+".pfx");
					smtApi = SMTFactory.getInstance(zipFile.getAbsolutePath(),currentUsername,this,getString(R.string.Encrypt_Host),Integer.valueOf(getString(R.string.Encrypt_Port)));
				} else if (PreferenceUtils.getInstance(this).getDeviceType() == 5) {  //软证书方式
					// The second argument is the soft certificate file name up to its first dot;
					// for example, user.pfx gives user.
					smtApi = SMTFactory.getInstance(Constant.SOFT_CERT_FILE_PATH+Constant.SOFT_CERT_FILE_NAME, Constant.SOFT_CERT_FILE_NAME.substring(0, Constant.SOFT_CERT_FILE_NAME.indexOf(".")),instance,getString(R.string.Encrypt_Host), Integer.valueOf(getString(R.string.Encrypt_Port)));
				}
			} catch (SMTException e) {
				SMTLog.e(TAG, e.getMessage());
			}
		}
		return smtApi;
	}
	
	 /**
	  * Loaded from default shared preferences and cached. A null result is read again on the next
	  * call.
	  */
	 public String getUserName(){
	    	if(userName==null)
	    		userName=PreferenceManager.getDefaultSharedPreferences(instance)
						.getString(PREF_USERNAME, null);
	    	return userName;
	    }
	 public String getPassword(){
		 if(password==null)
			 password=PreferenceManager.getDefaultSharedPreferences(instance).getString(PREF_PWD, null);
		 return password;
	 }
	 /**
	  * Null or unchanged names are ignored. The cache is updated only when commit succeeds, so
	  * cache and preference stay in step.
	  */
	 public void setUserName(String username){
		 if(username!=null&&!username.equals(userName)){
			 SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(instance);
			 if(settings.edit().putString(PREF_USERNAME, username).commit()){
				 userName=username;
			 }
		 }
		 
	 }
	 
	 /**
	  * Unlike setUserName, this accepts null; putString with a null value removes the key, which
	  * is how logout clears the password.
	  */
	 public void setPassword(String pwd){
		 SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(instance);
		 if(settings.edit().putString(PREF_PWD, pwd).commit()){
			 password=pwd;
		 }
	 }
	//**************************** Toast ****************************//
	public void showToast(int toast){
			Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Joins the OS version, a fixed number, the calling library release, and brand-model with
	 * semicolons. It then appends the device id or, if that is empty, the Wi-Fi MAC. When both are
	 * empty nothing more is appended.
	 */
	public String getUser_Agent(){
		String User_Agent ;
		User_Agent="Android;"+getOSVersion()+";"+"100362"+";"+Build.LIBVERSION.RELEASE+";"+getVendor()+"-"+getDevice()+";";
		if (TextUtils.isEmpty(getDeviceId_2())) {
			if(!TextUtils.isEmpty(getMacAddress())){
				User_Agent+=";"+getMacAddress()+";";
			}
		}else{
			User_Agent+=";"+getDeviceId_2()+";";
		}
		SMTLog.d("CCP_Demo", "User_Agent : "+User_Agent);
		return User_Agent;
	}
	
	/**
	 * 获取手机Device ID <div class="pd-ul">
	 * 需要android.permission.READ_PHONE_STATE权限 </div>
	 * 
	 * @return
	 */
	public String getDeviceId_2() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		// A null id from the telephony manager becomes an empty string, so getUser_Agent can test
		// it with isEmpty.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = "";
		}
		return deviceId;
	}

	
	/**
	 * 获取手机MAC地址 <div class="pd-ul">
	 * 需要android.permission.ACCESS_WIFI_STATE权限 </div>
	 * 
	 * @return
	 */
	public String getMacAddress() {
		String macAddress = "";
		WifiManager wifiMan = (WifiManager) this.getSystemService(WIFI_SERVICE);
		if (wifiMan != null) {
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if (wifiInf != null && wifiInf.getMacAddress() != null) {
				macAddress = wifiInf.getMacAddress();
				// Colons are stripped; for example, 00:11:22:33:44:55 becomes 001122334455.
				macAddress = macAddress.replaceAll(":", "");
			}
		}
		return macAddress;
	}
	
	// ///////////////////////////////////////////////////////////////////
	// ////////////////// 获取应用系统信息 ////////////////////////////
	// ///////////////////////////////////////////////////////////////////
	/**
	 * 获取当前使用的手机机型 <div class="pd-ul"> 获取手机的机型，手机型号.如MIX </div>
	 * 
	 * @return
	 */
	public String getDevice() {
		return android.os.Build.MODEL;
	}

	/**
	 * 获取手机厂商 <div class="pd-ul"> 获取生产手机的品牌或厂商信息.如XIAOMI </div>
	 * 
	 * @return
	 */
	public String getVendor() {
		return android.os.Build.BRAND;
	}
	
	/**
	 * 获取平台API
	 * 
	 * @return
	 */
	public int getSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * 获取Android操作系统版本号 <br>
	 * 
	 * @return
	 */
	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 获取当前应用的版本名称 <br>
	 * 
	 * @return
	 */
	public String getVersion() {
		// This default is returned when the package lookup fails.
		String version = "0.0.0";
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 获取当前应用的版本号 <br>
	 * 
	 * @return
	 */
	public int getVersionCode() {
		// This default is returned when the package lookup fails.
		int code = 1;
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			code = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}
	
	public void quitApp(){
		System.exit(0);
	}
	
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        
    }
    
    /**
     * Scans running processes for the pid. getApplicationInfo succeeds only when the process name
     * is a package name, so a name such as package:service throws. That entry is then skipped, and
     * null is returned when no entry passes.
     */
    private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		PackageManager pm = this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
			try {
				if (info.pid == pID) {
					pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
				SMTLog.d("BusinesslinkApplication", e.getMessage());
			}
		}
		return processName;
	}
    /**
     * Expects a JSON array of objects and stores each object's mobile and pinCode as a stranger,
     * using empty strings for missing keys. A parse error stops the loop, and entries added before
     * it remain.
     */
    public void parseJsonMethodForStranger(Context context,String jsonString){
		try {
			JSONArray jsonArr=new JSONArray(jsonString);
			if(jsonArr.length()==0)
				return;
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonobj = jsonArr.getJSONObject(i);
				String mobile=getJSONString(jsonobj, "mobile");
				String pinCode=getJSONString(jsonobj, "pinCode");
				EMUserManager.getInstance().addStranger(context, mobile, pinCode);
			}
		} catch (JSONException e) {
			SMTLog.e("parseJsonMethodForStranger",e.getMessage());
		}
	}
    
    /**
     * Returns an empty string when the key is absent or getString fails.
     */
    public String getJSONString(JSONObject obj, String key) {
		String name="";
		if(obj.has(key)){
			try {
				name=obj.getString(key);
			} catch (JSONException e) {
				SMTLog.e(TAG,e.getMessage());
			}
		}
		return name;
	}
    
    /**
     * If from names a known user, returns that user's avatar path and ignores path. Otherwise only
     * the last segment of path is kept under the image directory; for example, a/b/c.jpg becomes
     * imageDir/c.jpg.
     */
    public String getDownloadedImagePath(String from,String path){
		String localUrl="";
		if(EMUserManager.getInstance().hasUser(from)){  //获取用户头像本地地址
				localUrl=UserUtil.getAvatorPath(from).getAbsolutePath();
		}else{  //获取消息图片本地地址
				if(path.contains("/"))
					localUrl=UserUtil.getImagePath().getAbsolutePath()+"/"+(path.substring(path.lastIndexOf("/")+1));
				else
				    localUrl=UserUtil.getImagePath().getAbsolutePath()+"/"+(path);
		}
		return localUrl;
	}

    /** 通过手机号码获取Pincode码  默认是获取stranger表pinCode*/
    public  String getUserPinCode(String targetUserName){
		return getUserPinCode(targetUserName,GET_PINCODE_TYPE_NORMAL);
	}

    /**
	 * @param targetUserName 对方手机
	 * @param getType 1:先取本地数据库的pinCode，没有再去服务器请求 2:直接去服务器请求pinCode
     */
	public  String getUserPinCode(String targetUserName,int getType){
		String pinCode = "";
		if(TextUtils.isEmpty(targetUserName)){
			return pinCode;
		}

		if(GET_PINCODE_TYPE_NORMAL == getType){
			EMUser OtherUser=EMUserManager.getInstance().getUserByName(targetUserName);
			if(OtherUser!=null){
				pinCode =  OtherUser.getStringProperty("pinCode","");
			}
			if(TextUtils.isEmpty(pinCode))
			pinCode=EMUserManager.getInstance().getStrangerPinCode(instance, targetUserName);
			if(TextUtils.isEmpty(pinCode) && CommonUtils.isNetWorkConnected(instance)){
				String addUrl=CommonUtils.getRestBaseUrl(instance)+"queryUsers";
				try {
					String params=new JSONObject().put("smtUsers", targetUserName).toString();
					// Posts {"smtUsers": name} and reads pinCode from the first element of the
					// returned array. A network or parse failure before that read is printed and
					// leaves pinCode empty.
					String content = ApacheHttpClient.httpPost(addUrl, params, null);
					JSONArray jsonArr = new JSONArray(content);
					if(jsonArr.length() > 0){
						JSONObject jsonobj = jsonArr.getJSONObject(0);
						pinCode =getJSONString(jsonobj, "pinCode");
						if(!TextUtils.isEmpty(pinCode)){
							//登入时该人员还没出现在通讯录内 是stranger ，所以会不存在在数据库内部,先取 直接存会有异常错误
							EMUser user = EMUserManager.getInstance().getUserByName(targetUserName);
							// Only an existing local user gets the code stored; a stranger's code
							// is returned without being saved here.
							if(null != user){
								user.setProperty("pinCode",pinCode);
								EMUserManager.getInstance().updateLocalUser(user);
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}else if(GET_PINCODE_TYPE_NETWORK == getType){
			// pinCode is always empty at this point, so only the network check decides.
			if(TextUtils.isEmpty(pinCode) && CommonUtils.isNetWorkConnected(instance)){
				String addUrl=CommonUtils.getRestBaseUrl(instance)+"queryUsers";
				try {
					String params=new JSONObject().put("smtUsers", targetUserName).toString();
					String content = ApacheHttpClient.httpPost(addUrl, params, null);
					JSONArray jsonArr = new JSONArray(content);
					if(jsonArr.length() > 0){
						JSONObject jsonobj = jsonArr.getJSONObject(0);
						pinCode =getJSONString(jsonobj, "pinCode");
						if(!TextUtils.isEmpty(pinCode)){
							//登入时该人员还没出现在通讯录内 是stranger ，所以会不存在在数据库内部,先取 直接存会有异常错误
							EMUser user = EMUserManager.getInstance().getUserByName(targetUserName);
							if(null == user){
								// Returns the same value the method would reach by falling
								// through; it only skips the update because no local user exists.
								return pinCode;
							}
							user.setProperty("pinCode",pinCode);
							EMUserManager.getInstance().updateLocalUser(user);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}


		
		return pinCode;
	}
	    
    
}
