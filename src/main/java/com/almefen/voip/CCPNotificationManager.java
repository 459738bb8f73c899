/*
 * Posts and cancels call-related status-bar notifications. showCallingNotication and
 * cancleCCPNotification share a NotificationManager fetched lazily on first use. The calling
 * notification always uses one fixed id, so showing it again replaces the previous one. Missed
 * calls get a separate notification that opens a caller-chosen activity.
 */
package com.almefen.voip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.PreferenceUtils;

/**
 * 通话相关的通知栏管理
 */
public class CCPNotificationManager {
	
	/**
	 * Callers pass this id to cancleCCPNotification to remove the calling notification.
	 */
	public static final int CCP_NOTIFICATOIN_ID_CALLING = 0x101;
	
	/**
	 * Cached from the first context that reaches checkNotification.
	 */
	private static android.app.NotificationManager mNotificationManager;
	
	public static void showCallingNotication(Context context, String text1, String text2, boolean needAppear ,boolean isComming){
		try {
			checkNotification(context);
			Notification notification = new Notification(R.drawable.icon_call_small, text2, System.currentTimeMillis());
	        // With needAppear the notification disappears when tapped; otherwise it survives the
	        // user's clear-all.
	        notification.flags = needAppear ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_NO_CLEAR;
	        notification.tickerText = text1;
	        Class callInActivity = null;
	        // Incoming calls open the screen chosen by device type as in CCPHelper; outgoing calls
	        // always open CallOutForSDCardActivity.
	        if (PreferenceUtils.getInstance(context).getDeviceType() == 5 || PreferenceUtils.getInstance(context).getDeviceType() == Integer
    				.valueOf("1") ) {
	        	callInActivity = CallInForSDCardActivity.class;
	    	} else if (PreferenceUtils.getInstance(context).getDeviceType() == Integer.valueOf("2")) {
	    		callInActivity = CallInForNFCActivity.class;
	    	}
	        
	       Intent mainInFor = new Intent(context, isComming?callInActivity:CallOutForSDCardActivity.class);
	       PendingIntent contentIntent = PendingIntent.getActivity(context, com.example.xmppsdk.R.dimen.abc_action_bar_stacked_max_height, mainInFor, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        notification.setLatestEventInfo(context, text1, text2, contentIntent);
	        	 
	        mNotificationManager.notify(CCP_NOTIFICATOIN_ID_CALLING, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void cancleCCPNotification(Context context, int notifyId){
		checkNotification(context);
		mNotificationManager.cancel(notifyId);
	}
	
	private static void checkNotification(Context context){
		if(mNotificationManager == null){
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}
	
    /**
     * 发送一条未接来电通知栏.
     * @param context 上下文
     * @param jumpToActivity 跳转到activity
     */
    public static void sendMissedCallNotification(Context context,
    		String from,
    		String callerName,
    		Class<?> jumpToActivity){
    	// Fetches its own manager instead of using the cached one.
    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent contactIntent = new Intent(context, jumpToActivity);
		contactIntent.putExtra("phoneNumber",from + ": " + callerName);
		// NEW_TASK lets the notification start an activity from outside one. With FLAG_ONE_SHOT,
		// the PendingIntent can be sent only once.
		contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				contactIntent, PendingIntent.FLAG_ONE_SHOT);
		Notification noti = new Notification(R.drawable.list_icon_misscall,from + ": " + callerName,
				System.currentTimeMillis());
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		noti.setLatestEventInfo(context, from, callerName, contentIntent);
		// The id is the same on every call, so each missed call replaces the previous missed-call
		// notification.
		nm.notify(CCPNotificationManager.class.hashCode(), noti);
    }
}
