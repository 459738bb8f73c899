/*
 * Reads the app's manifest meta-data into static settings and wires up the user layer. init hands
 * the application context to EMUserManager and EaseMobUserConfig, creates directories and reads
 * the configuration. It then copies DOMAIN into the config and reopens the last login user's
 * database, so cached users are available before login. readConfiguration reads its keys in a
 * fixed order and stops at the first missing one, leaving the later statics null.
 */
package com.easemob.user;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixsarex.util.EMLog;

//access config and operations on applications and users 
public class EaseMobUser
{
	private static final String TAG = "EaseMob";
	private static EaseMobUser instance = null;
	public final static String CONFIG_EASEMOB_APPKEY = "EASEMOB_APPKEY";
	public final static String CONFIG_EASEMOB_CHAT_ADDRESS = "EASEMOB_CHAT_ADDRESS";
	public final static String CONFIG_EASEMOB_CHAT_DOMAIN = "EASEMOB_CHAT_DOMAIN";
	public final static String CONFIG_EASEMOB_API_URL = "EASEMOB_API_URL";
	public final static String CONFIG_EASEMOB_CLOUDCODE_URL = "EASEMOB_CLOUDCODE_URL";
	public static boolean DEBUG_ENABLED=true;
	private Context applicationContext = null;
    /**
     * The static settings below are set only by readConfiguration and stay null until it reaches
     * them.
     */
    public static String HOST=null;
    public static String DOMAIN=null;  //xmpp domain
    public static String DOMAIN_SUFFIX=null;  //the "@" plus domain, will be appended after username   
    public static String EASEMOB_API_URL=null; 
    public static String EASEMOB_CLOUDCODE_URL=null;

    
	private  EMUserManager userManager = null;
	private EaseMobUserConfig userConfig = null;
	
	
	private EaseMobUser()
	{
	}

	public static EaseMobUser getInstance()
	{
		if (instance == null)
		{
			instance = new EaseMobUser();
		}
		return instance;
	}

	public void init(Context applicationContext)
	{
		
		this.applicationContext = applicationContext;
		 userManager = EMUserManager.getInstance();
		System.err.println("!!! user manager init. set app context:"+applicationContext);
		userManager.setApplicationContext(applicationContext);
		UserUtil.initDirs(applicationContext.getPackageName());
		userConfig = EaseMobUserConfig.getInstance();
		userConfig.applicationContext=applicationContext;
		//read meta data from app 
		this.readConfiguration();
		// Must follow readConfiguration, since DOMAIN is filled there; if the domain key is
		// missing, null is copied.
		userConfig.DOMAIN=DOMAIN;
		
		String  lastLoginUserName  = EaseMobUserConfig.getInstance().getLastLoginUser();
		
		// A null or empty last user means no database is opened until a login succeeds.
		if(lastLoginUserName!=null && !lastLoginUserName.equals("")){
			EMUserDB.initDB(applicationContext, lastLoginUserName);
		}
	
	}
	
	/**
	 * Returns true only when all five keys are present. A missing app key leaves userConfig.APPKEY
	 * unchanged, and an exception such as an unknown package or absent meta-data bundle is caught
	 * and yields false.
	 */
	private boolean readConfiguration()
	{
		boolean bConfigSuccess = false;
		try
		{
			String appPackageName = applicationContext.getPackageName();
			ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(
					appPackageName, PackageManager.GET_META_DATA);

			Bundle metaData = ai.metaData;
			
			String appKeyFromConfig=metaData.getString(CONFIG_EASEMOB_APPKEY);
			if (appKeyFromConfig == null) {
				EMLog.e("config", CONFIG_EASEMOB_APPKEY+" is not set in AndroidManifest file");
				return bConfigSuccess;
			}
			userConfig.APPKEY=appKeyFromConfig;
			EMLog.i(TAG, CONFIG_EASEMOB_APPKEY+" is set to:"+ userConfig.APPKEY);
			

			
						
			HOST = metaData.getString(CONFIG_EASEMOB_CHAT_ADDRESS);
			if (HOST == null)
			{
				EMLog.e(TAG, "EASEMOB_SERVER_ADDRESS is not set in AndroidManifest file");
				return bConfigSuccess;
			}
			EMLog.i(TAG, "EASEMOB_SERVER_ADDRESS is set to:"+ HOST);
			
			DOMAIN = metaData.getString(CONFIG_EASEMOB_CHAT_DOMAIN);
			// A missing domain returns false without logging, unlike the other keys.
			if (DOMAIN == null)
			{
				return bConfigSuccess;
			}
			EMLog.i(TAG, "EASEMOB_SERVER_DOMAIN is set to:"+ DOMAIN);
			DOMAIN_SUFFIX="@"+DOMAIN;
			
			EASEMOB_API_URL = metaData.getString(CONFIG_EASEMOB_API_URL);
			if (EASEMOB_API_URL == null)
			{
				EMLog.e(TAG, CONFIG_EASEMOB_API_URL+" is not set in AndroidManifest file");
				return bConfigSuccess;
			}
			EMLog.i(TAG, CONFIG_EASEMOB_API_URL+" is set to:"+ EASEMOB_API_URL);
			
			EASEMOB_CLOUDCODE_URL = metaData.getString(CONFIG_EASEMOB_CLOUDCODE_URL);
			if (EASEMOB_CLOUDCODE_URL == null)
			{
				EMLog.e(TAG, CONFIG_EASEMOB_CLOUDCODE_URL+" is not set in AndroidManifest file");
				return bConfigSuccess;
			}
			EMLog.i(TAG, CONFIG_EASEMOB_API_URL+" is set to:"+ EASEMOB_CLOUDCODE_URL);
			

			bConfigSuccess = true;			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bConfigSuccess;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

}
