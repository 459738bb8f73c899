/*
 * Wraps one Android SharedPreferences file, opened in private mode, behind a lazily created
 * singleton that stores activation, first-run, lock-screen, VoIP credential, device, ring,
 * auto-answer, refresh-time and soft-certificate values. getInstance must be called before any
 * getter or setter, because it creates the store on first use and reassigns the shared static
 * editor on every call. Every setter writes through that editor and then calls commit, which
 * writes to disk synchronously. Every getter reads straight from the store and returns a fixed
 * default when the key is absent.
 */
package com.easemob.businesslink.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 工具类 SharedPreferences工具类
 * 
 */
public class PreferenceUtils {
	/**
	 * The file name is the store's persistent identity; changing it makes the app open a new,
	 * empty file, so every getter falls back to its default.
	 */
	public static final String PREFERENCE_NAME = "saveInfo";

	private static SharedPreferences mSharedPreferences;
	/**
	 * Lives for the whole process once created, so all callers share the same instance and the
	 * same open store.
	 */
	private static PreferenceUtils mPreferenceUtils;
	/**
	 * Shared by all setters and reassigned by each getInstance call; since every setter commits at
	 * once, no edits are left pending between calls.
	 */
	private static SharedPreferences.Editor editor;

	/**
	 * These key strings are the names stored on disk; renaming one leaves the old value
	 * unreachable and the getter returns its default.
	 */
	private String SHARED_KEY_IS_FIRST = "shared_key_is_first";
	private String SHARED_KEY_SETTING_PWD_LOCK = "shared_key_setting_pwd_lock";
	private String SHARED_KEY_SAVE_PWD = "shared_key_save_pwd";
	private String SHARED_KEY_DEVICE_TYPE = "shared_key_device_type";
	private String SHARED_KEY_VOIP_ACCOUNT = "shared_key_voip_account";
	private String SHARED_KEY_SUBVOIP_ACCOUNT = "shared_key_subvoip_account";
	private String SHARED_KEY_VOIP_PWD = "shared_key_voip_pwd";
	private String SHARED_KEY_SUBVOIP_PWD = "shared_key_subvoip_pwd";
	// 是否激活
	private String SHARED_KEY_ISACTIVATION = "shared_key_isactivation";
	
	private String SHARED_KEY_ALL_RING_URI = "shared_key_all_ring_uri";
	private String SHARED_KEY_AUTO_CHANGE_CALL = "shared_key_auto_change_call";
	// 解锁密码错误时间锁定
	private String SHARED_KEY_PASSCODE_TIME = "shared_key_passcode_time";
	//刷新联系人上次的时间
	private String SHARED_KEY_REFRESH_CONTACT_TIME = "shared_key_refresh_contact_time";
	// 解锁次数限制
	private String SHARED_KEY_PASSCODE_ERROR = "shared_key_passcode_error";
	// 第一次运行激活
	private String SHARED_KEY_FIRST_ACTIVATION = "shared_key_first_activation";

	// 软证名称
	private String SOFT_CERT_FILE_NAME = "soft_cert_file_name";

	/**
	 * 构造函数私有化
	 * 
	 * @param cxt
	 */
	private PreferenceUtils(Context cxt) {
		// MODE_PRIVATE limits the file to this app's own user id.
		mSharedPreferences = cxt.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * 单实例获取SharedPreferences
	 * 
	 * @return
	 */
	public static PreferenceUtils getInstance(Context cxt) {
		// Only the context passed on the first call opens the store; contexts passed later are not
		// used once the instance exists.
		if (mPreferenceUtils == null) {
			mPreferenceUtils = new PreferenceUtils(cxt);
		}
		// Runs on every call, so any instance obtained through this method has a non-null editor
		// for its setters.
		editor = mSharedPreferences.edit();
		return mPreferenceUtils;
	}

	/** 保存当前的激活状态 */
	public void setIsActivation(boolean isActivation) {
		editor.putBoolean(SHARED_KEY_ISACTIVATION, isActivation);
		editor.commit();
	}

	/** 获取当前的激活状态 */
	public boolean getIsActivation() {
		return mSharedPreferences.getBoolean(SHARED_KEY_ISACTIVATION, false);
	}

	/** 保存当前的应用级状态 */
	public void setIsFirst(boolean isFirst) {
		editor.putBoolean(SHARED_KEY_IS_FIRST, isFirst);
		editor.commit();
	}

	/** 获取当前的应用级状态 */
	public boolean getIsFirst() {
		// Defaults to true, so a fresh store reports a first run until setIsFirst(false) has been
		// saved.
		return mSharedPreferences.getBoolean(SHARED_KEY_IS_FIRST, true);
	}

	/** 保存第一次激活的状态 */
	public void setFirstActivation(boolean isFirstActivation) {
		editor.putBoolean(SHARED_KEY_FIRST_ACTIVATION, isFirstActivation)
				.commit();
	}

	/** 获取第一次激活的状态 */
	public boolean getFirstActivation() {
		// Also defaults to true when nothing has been saved.
		return mSharedPreferences.getBoolean(SHARED_KEY_FIRST_ACTIVATION, true);
	}

	/** 保存密码锁开关状态 */
	public void setPwdLock(boolean isPwdLock) {
		editor.putBoolean(SHARED_KEY_SETTING_PWD_LOCK, isPwdLock);
		editor.commit();
	}

	/** 获取密码锁开关状态 */
	public boolean getPwdLock() {
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_PWD_LOCK,
				false);
	}

	/** 保存密码锁 */
	public void setSavePwd(String password) {
		editor.putString(SHARED_KEY_SAVE_PWD, password);
		editor.commit();
	}

	/** 获取密码锁 */
	public String getSavePwd() {
		// When no lock password has been saved, this returns the literal "password", not null or
		// an empty string.
		return mSharedPreferences.getString(SHARED_KEY_SAVE_PWD, "password");
	}

	/** 保存设备类型 */
	public void setDeviceType(int deviceType) {
		editor.putInt(SHARED_KEY_DEVICE_TYPE, deviceType);
		editor.commit();
	}

	/** 获取设备类型 */
	public int getDeviceType() {
		// Returns device type 1 when no value has been stored.
		return mSharedPreferences.getInt(SHARED_KEY_DEVICE_TYPE, 1);
	}

	/** 保存VOIP账号 */
	public void setVoipAccount(String voipAccount) {
		editor.putString(SHARED_KEY_VOIP_ACCOUNT, voipAccount);
		editor.commit();
	}

	/** 获取VOIP账号 */
	public String getVoipAccount() {
		// Returns an empty string rather than null when no account is stored; the other VoIP
		// getters behave the same way.
		return mSharedPreferences.getString(SHARED_KEY_VOIP_ACCOUNT, "");
	}

	/** 保存VOIP子账号 */
	public void setSubVoipAccount(String subVoipAccount) {
		editor.putString(SHARED_KEY_SUBVOIP_ACCOUNT, subVoipAccount);
		editor.commit();
	}

	/** 获取VOIP子账号 */
	public String getSubVoipAccount() {
		return mSharedPreferences.getString(SHARED_KEY_SUBVOIP_ACCOUNT, "");
	}

	/** 保存VOIP账号的密码 */
	public void setVoipPwd(String voipPwd) {
		editor.putString(SHARED_KEY_VOIP_PWD, voipPwd);
		editor.commit();
	}

	/** 获取VOIP账号的密码 */
	public String getVoipPwd() {
		return mSharedPreferences.getString(SHARED_KEY_VOIP_PWD, "");
	}

	/** 保存VOIP子账号密码 */
	public void setSubVoipPwd(String subVoipPwd) {
		editor.putString(SHARED_KEY_SUBVOIP_PWD, subVoipPwd);
		editor.commit();
	}

	/** 获取VOIP子账号密码 */
	public String getSubVoipPwd() {
		return mSharedPreferences.getString(SHARED_KEY_SUBVOIP_PWD, "");
	}

	/** 获取所有分群组铃声 */
	public String getAllRingUri() {
		// Unlike the other string getters, this one defaults to null, so callers must handle a
		// missing ring URI.
		return mSharedPreferences.getString(SHARED_KEY_ALL_RING_URI, null);
	}

	/** 设置所有分群组铃声 */
	public void setAllRingUri(String mRingUri) {
		editor.putString(SHARED_KEY_ALL_RING_URI, mRingUri).commit();
	}

	/** 设置自动接听 */
	public void setAutoChangeCall(boolean isChanged) {
		editor.putBoolean(SHARED_KEY_AUTO_CHANGE_CALL, isChanged).commit();
	}

	/** 获取自动接听 */
	public boolean getAutoChangeCall() {
		return mSharedPreferences.getBoolean(SHARED_KEY_AUTO_CHANGE_CALL, false);
	}

	/** 获取锁定的时间 */
	public long getPassCodeTime() {
		// Returns 0 when no lock time has been saved.
		return mSharedPreferences.getLong(SHARED_KEY_PASSCODE_TIME, 0);
	}

	/** 保存锁定的时间 */
	public void setPassCodeTime(long lockTime) {
		editor.putLong(SHARED_KEY_PASSCODE_TIME, lockTime).commit();
	}
	
	/**保存刷新联系人上次的时间 */
	public void setRefreshContactTime(long refreshTime){
		editor.putLong(SHARED_KEY_REFRESH_CONTACT_TIME, refreshTime).commit();
	}

	/** 返回刷新联系人上次的时间 */
	public long getRefreshContactTime(){
		return mSharedPreferences.getLong(SHARED_KEY_REFRESH_CONTACT_TIME, 0);
	}
	/** 获取解锁密码允许的次数 */
	public int getPassCodeError() {
		// Returns 5 on a store where no count has been saved yet.
		return mSharedPreferences.getInt(SHARED_KEY_PASSCODE_ERROR, 5);
	}

	/** 保存解锁密码允许的次数 */
	public void setPassCodeError(int passCodeError) {
		editor.putInt(SHARED_KEY_PASSCODE_ERROR, passCodeError).commit();
	}

	/** 保存软证书名称 */
	public void setSoftCertFileName(String softCertFileName) {
		editor.putString(SOFT_CERT_FILE_NAME, softCertFileName).commit();
	}

	/** 获取软证书名称 */
	public String getSoftCertFileName() {
		// Returns an empty string when no certificate name has been saved.
		return mSharedPreferences.getString(SOFT_CERT_FILE_NAME, "");
	}

}
