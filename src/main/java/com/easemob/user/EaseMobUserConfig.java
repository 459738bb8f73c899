/*
 * Holds SDK-wide settings in one lazily created shared instance and caches the last logged-in user
 * name. That cache is backed by the app's default shared preferences under a single key, so
 * applicationContext must be set before either accessor touches storage.
 */
package com.easemob.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EaseMobUserConfig {
    public static final String INTENT_MESSAGE = "com.easemob.messagebox.MESSAGE";
    private static EaseMobUserConfig instance = null;
    public boolean DEBUG_ENABLED = true;
    // 聊天服务器相关配置
    public String DOMAIN = null;
    public String APPKEY = null;
    public String XMPP_RESOURCE = "EaseMob";
    public Context applicationContext = null;
    // 检查SDK是否初始化
    public boolean applicationInited = false;

    private EaseMobUserConfig() {

    }

    /**
     * Creates the instance on first call, and every later call returns that same object, so fields
     * set on it are seen by all callers.
     */
    public static EaseMobUserConfig getInstance() {
        if (instance == null)
            instance = new EaseMobUserConfig();
        return instance;
    }

    private String lastLoginUser = null;

    /**
     * Reads preferences only while the cache is null. A missing key yields an empty string, which
     * is then cached, so later calls never reread storage.
     */
    String getLastLoginUser() {
        if (lastLoginUser == null) {
            lastLoginUser = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PREF_KEY_LOGIN_USER, "");
        }
        return lastLoginUser;
    }

    /**
     * Updates the cache before persisting, so getLastLoginUser returns the new name at once;
     * commit writes the preference synchronously.
     */
    void setLastLoginUser(String username) {
        lastLoginUser = username;
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(PREF_KEY_LOGIN_USER, username);
        editor.commit();
    }

    private static final String PREF_KEY_LOGIN_USER = "easemob.chat.loginuser";

}
