/*
 * Broadcast receiver that starts MqttLoginService with the action_init_push_connection action, but
 * only when a logged-in flag is set in the default shared preferences.
 */
package com.easemob.businesslink.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.easemob.businesslink.BusinesslinkApplication;
import com.ixsarex.util.EMLog;

/**
 * Receiver : 开机启动后开启推送服务
 */
public class StartPushServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EMLog.d("boot", "start push service on boot");

        //仅在之前已经登录过时启动推送服务
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is prefixed with APPKEY, so the flag is read per app key. A missing key counts
        // as not logged in.
        Boolean loggedin = prefs.getBoolean(BusinesslinkApplication.APPKEY + "loggedin", false);

        if (loggedin) {
            Intent mIntent = new Intent(context, MqttLoginService.class);
            mIntent.setAction("action_init_push_connection");
            context.startService(mIntent);
        }

    }

}
