/*
 * Keeps the signed-in session and a local cache of users. Login first authorizes against a
 * Usergrid REST client and stores the returned access token, then signs into chat through
 * EMChatManager. Only after chat succeeds does it mark the session logged in and record the
 * current user name; when that name differs from the last login user, it also opens that user's
 * EMUserDB and loads its users into allUsers. The cache methods read and write allUsers alongside
 * EMUserDB, and adding or updating a user queues an avatar download on a shared pool. Remote edits
 * reuse the same lazily built REST client, and logout clears the cache, the flags, the context and
 * the client.
 */
package com.easemob.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.user.callbacks.GenericCallBack;
import com.easemob.user.callbacks.LoginCallBack;
import com.easemob.user.callbacks.UpdateAccountCallBack;
import com.ixsarex.EMCallBack;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMContactManager;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.cloud.HttpFileManager;
import com.ixsarex.exceptions.EMAuthenticationException;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.usergrid.android.client.Client;
import org.usergrid.android.client.callbacks.ApiResponseCallback;
import org.usergrid.java.client.entities.Entity;
import org.usergrid.java.client.entities.User;
import org.usergrid.java.client.response.ApiResponse;

/**
 * Singleton handling login, logout, users and contacts.
 */
public class EMUserManager {

	private static final String TAG = EMUserManager.class.getSimpleName();
	private final static String PREF_CURRENT_USERNAME = "easemob.username";
    /**
     * Shared by every instance; each avatar download is queued here, so at most four run at the
     * same time.
     */
    private static ExecutorService mPool = Executors.newFixedThreadPool(4);	
    
	private static EMUserManager instance = null;
	private Context applicationContext=null;
	public EMUser systemUser = null;
	/**
	 * Keyed by username and null until loadAllUsers or setAllUsers runs, which is why hasUser,
	 * getUserByName and removeUser catch exceptions and then report false, null or nothing.
	 */
	Map<String, EMUser> allUsers = null;
	/**
	 * Only setAllUsers rebuilds this list; addUser, updateLocalUser and removeUser change allUsers
	 * alone.
	 */
	ArrayList<EMUser> contactList = null;
	private String userName=null;
	private String password=null;
	/**
	 * Cached copy of the preference value; getCurrentUserName refills it from preferences when
	 * null.
	 */
	private String currentUserName = null;
	/**
	 * Refreshed from EaseMobUserConfig by login and logout, used as the prefix of the logged-in
	 * preference key and for the REST client, and set to null after logout.
	 */
	private String appkey = null;
	public String STRANGER_TABLE = "stranger_data";

	/**
	 * Guards loadAllUsers so the database is read once; logout resets it to false.
	 */
	private boolean usersloaded=false;
	
	/**
	 * Built lazily by getRESTClient; the app key given on first creation stays in use until
	 * setRESTClient(null) drops it.
	 */
	private Client client = null;
	

	private EMUserManager()
	{
	
	}
	
	
	public static EMUserManager getInstance()
	{
		if (instance == null)
		{
			instance = new EMUserManager();
		}
		return instance;
	}
	
	/**
	 * Keeps the application context rather than the one passed in, so holding it does not keep an
	 * activity alive.
	 */
	public void setApplicationContext(Context context)
	{
		applicationContext=context.getApplicationContext();
	}
	
	
	/**
	 * Writes under the key appkey + "loggedin" (app key "abc" gives "abcloggedin"), so each app
	 * key has its own flag; commit writes synchronously.
	 */
	private  void setIsloggedin(boolean value)
	{
		 if(applicationContext==null){
			 	System.err.println("!!!! error here, need to change application context access to singleton usermanager addr:"+hashCode());
	        }
       SharedPreferences.Editor prefs=PreferenceManager.getDefaultSharedPreferences(this.applicationContext).edit();
       prefs.putBoolean(appkey+"loggedin", value);
       prefs.commit();
	}

	/**
	 * Without a context this reports false, so login goes ahead.
	 */
	private  boolean getLoggedin()
	{
		  if(applicationContext!=null)
			return PreferenceManager.getDefaultSharedPreferences(this.applicationContext).getBoolean(appkey+"loggedin", false);
		  return false;
	}

	/**
	 * When the stored flag is set and chat is connected, this returns at once and no callback
	 * fires. Otherwise it runs loginUsergridAndXmpp on a new thread, so the callbacks arrive off
	 * the caller's thread.
	 */
	public void login(final String userName,final String password,final LoginCallBack loginCallBack) {
		
		// The app key must be refreshed before reading the flag, because the flag's preference key
		// depends on it.
		appkey = EaseMobUserConfig.getInstance().APPKEY;
		boolean loggedin = getLoggedin();

		boolean connected=EMChatManager.getInstance().isConnected();
		
		 if( loggedin && connected){
			 EMLog.d(TAG, "already loggedin and conected. skip login");
			 return;
		 }
		this.userName=userName;
		this.password=password;
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				EMUserManager.this.loginUsergridAndXmpp(EaseMobUserConfig.getInstance().applicationContext, appkey, userName, password,
						loginCallBack);
				
			}
		});
		
		t.start();
		
	}
	
	
	public void logout()
	{
		appkey = EaseMobUserConfig.getInstance().APPKEY;
		boolean loggedin = this.getLoggedin();
		
		// Does nothing unless the stored flag is set.
		if(loggedin){
			
			if(allUsers!=null)this.allUsers.clear();
			usersloaded=false;
			if(contactList!=null)contactList.clear();
			// Must come before appkey and applicationContext are cleared below, since writing the
			// flag needs both.
			setIsloggedin(false);
			EMChatManager.getInstance().logout();
			appkey = null;
			currentUserName = null;
			EMLog.d(TAG, "logout, set appcontext to null");

			applicationContext=null;
			systemUser = null;
			// Dropping the client makes the next getRESTClient build a fresh one for whatever app
			// key it is given.
			setRESTClient(null);
			EMUserDB.getInstance().closeDatabase();
			// Clearing the last login user makes the next successful login see a new name, which
			// opens that user's database and reloads the users.
			EaseMobUserConfig.getInstance().setLastLoginUser("");
		}
		
	}
	
		
	
	/**
	 * Queries the remote user collection by username and returns the first matching entity as an
	 * EMUser, or null when nothing matches.
	 */
	public EMUser getUser(String username) throws EaseMobException {
		EMUser contact = null;
		
			// escape backslashes and quotes so the name stays inside the string literal
			String queryUserString = "select * where username " + "= '"
					+ (username == null ? null : username.replace("\\", "\\\\").replace("'", "\\'")) + "'";

			org.usergrid.java.client.Client.Query query = null;
			try {
				query = getRESTClient(appkey).queryUsers(
					queryUserString);
			} catch (Exception e) {
				// Any exception whose class name contains ResourceAccessException is reported as
				// EMNetworkUnconnectedException; all others become EaseMobException.
				if(e.getClass().getName().contains("ResourceAccessException")){
					throw new EMNetworkUnconnectedException(e.getMessage());
				}
				throw new EaseMobException(e.getMessage());
				
			}

			ApiResponse response = query.getResponse();
			// A non-empty error string in the response counts as failure.
			if (response.getError() != null && !"".equals(response.getError())){
				throw new EaseMobException(response.getError());
			}

			Entity userEntity = response.getFirstEntity();
			contact = userEntity == null ? null : Client
					.createUserFromEntity(userEntity);
				
			return contact;
			
		
	}
	
	/**
	 * Runs in two stages: Usergrid authorization, then chat login. Failures of the first stage are
	 * reported here; the second stage reports through the chat callback.
	 */
	private void loginUsergridAndXmpp(Context appContext,String appKey,
			final String userName,final String password,LoginCallBack loginCallBack) {

		
		System.err.println("login usergrid and xmpp mgr addr["+hashCode()+" app context:"+appContext.hashCode());
		this.applicationContext=appContext;
		
		try {

			String userLoginName = userName;
			
			if(loginCallBack!=null){
				loginCallBack.onProgress("验证个人账户...");
			}
			
			
			ApiResponse response = null;
			
				// Resetting the client first ensures authorization uses a client created for
				// appKey, not one left over from an earlier session.
				setRESTClient(null);
				response = getRESTClient(appKey).authorizeAppUser(
					userLoginName, password);

			if (response.getError() != null
					&& !"".equals(response.getError())) {
				EMLog.e(TAG, "loginInBackground failed: usr:"+userName+", "+ response.getError());
				if(loginCallBack!=null){
					// Invalid credentials and an unknown organization or application both become
					// EMAuthenticationException; any other error becomes EaseMobException.
					if("invalid username or password".equalsIgnoreCase(response.getErrorDescription())){
						loginCallBack.onFailure(new EMAuthenticationException(response.getErrorDescription()));
					}else if(response.getError().equalsIgnoreCase("organization_application_not_found")){
						loginCallBack.onFailure(new EMAuthenticationException(response.getErrorDescription()));
					}else
						loginCallBack.onFailure(new EaseMobException(response
											.getErrorDescription()));
				}
				return ;
			
			}
			User user = response.getUser();
			String token = response.getAccessToken();

			// The token goes into the chat config, where avatar downloads read it for their bearer
			// header, and into preferences.
			EMChatConfig.getInstance().AccessToken = token;
			setAccessToken(token,appContext);
			
			final EMUser myUser = Client.createUserFromEntity(user);
			
			//call xmpp login method 
			if(loginCallBack!=null){
				loginCallBack.onProgress("登录服务器...");
			}

			EMChatManager.getInstance().login(userName, password, new EMCallBack() {

				@Override
				public void onSuccess() {
					EMUserManager.this.setIsloggedin(true);
					EMUserManager.this.setCurrentUserName(userName);
					// Only a name different from the stored last login user opens and loads that
					// user's database; for the same user, the database already opened by
					// EaseMobUser.init is kept.
					if(!userName.equals(EaseMobUserConfig.getInstance().getLastLoginUser())){
						//some other user is previously logged in, init db here
						EaseMobUserConfig.getInstance().setLastLoginUser(userName);
						EMUserDB.initDB(EaseMobUserConfig.getInstance().applicationContext, userName);	
						EMUserManager.getInstance().loadAllUsers();
					}
					
					// Puts the logged-in user into the local cache and database the first time it
					// is missing.
					if(!EMUserManager.this.hasUser(myUser.getUsername()))
					{
						//first time init , need to add current loggin in user into local db
						EMUserManager.this.addUser(myUser);
					}
					
					if(loginCallBack!=null){
						loginCallBack.onSuccess(myUser);
					}
				}

				@Override
				public void onError(int code, String message) {
					EaseMobException cause = new EaseMobException(message);
					EMLog.e(TAG, "loginInBackground failed: usr:"+userName+", "+cause.getMessage());
					if(loginCallBack!=null){
						loginCallBack.onFailure(cause);
					}
				}

				@Override
				public void onProgress(int progress, String status) {
					if(loginCallBack!=null){
						loginCallBack.onProgress(status);
					}
				}

			});
			return;

		} catch (Exception e) {
			e.printStackTrace();
			EMLog.e(TAG, "loginInBackground failed: " + e.getMessage());
			// Exceptions whose message contains "I/O error" are reported as network unconnected;
			// all others as EaseMobException.
			if(e.getMessage()!=null && e.getMessage().contains("I/O error")){
				if(loginCallBack!=null)
				loginCallBack.onFailure(new EMNetworkUnconnectedException(e.getMessage()));
			}else{
				if(loginCallBack!=null)
				loginCallBack.onFailure(new EaseMobException(e.getMessage()));
			}
	
		}
		
	}
	
	/**
	 * Deletes the contact through EMContactManager on a new thread; the callback is called without
	 * a null check, so it must be non-null.
	 */
	public void deleteUser(final String userId,final GenericCallBack deleteAccountCallBack){

		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					EMContactManager.getInstance().deleteContact(userId);
					deleteAccountCallBack.onSuccess();
				} catch (EaseMobException e) {
					deleteAccountCallBack.onFailure(e);
				}
			}
		});
		t.start();
		
	}
	
	
	/**
	 * Sends only the named properties asynchronously. Exception and error mapping match getUser,
	 * and success converts the first returned entity.
	 */
	public void updateRemoteUser(EMUser user, String[] properties,
			final UpdateAccountCallBack updateAccountCallBack) {

		getRESTClient(appkey).updateUserAsync(user, properties, new ApiResponseCallback(){

			@Override
			public void onException(Exception e) {
				EMLog.e(TAG, "updateContactInBackground failed: "
						+ e.getLocalizedMessage());
				if(e.getClass().getName().contains("ResourceAccessException")){
					updateAccountCallBack.onFailure(new EMNetworkUnconnectedException(e.getMessage()));
				}else
				updateAccountCallBack.onFailure(new EaseMobException(e.getMessage()));
			}

			@Override
			public void onResponse(ApiResponse response) {
				EMLog.d(TAG, "updateContactInBackground succeed. response: "
						+ response);
				if (response.getError() != null
						&& !"".equals(response.getError())) {
					EMLog.e(TAG, "updateContactInBackground failed: "
							+ response.getErrorDescription());
					updateAccountCallBack.onFailure(new EaseMobException(response
							.getErrorDescription()));
				} else {
					Entity userEntity = response.getFirstEntity();
					EMUser updatedUser = Client.createUserFromEntity(userEntity);
					
					// If the caller's onSuccess throws, the same callback then receives onFailure,
					// so both can run for one request.
					try {
						updateAccountCallBack.onSuccess(updatedUser);

					} catch (Exception e) {
						EMLog.e(TAG, "updateContactInBackground failed: "
								 + e.getMessage());
						EaseMobException ee = new EaseMobException(e.toString());
						updateAccountCallBack.onFailure(ee);
					}
				}
				
			}
		});
		
	}
	
	/**
	 * Updates a single attribute asynchronously with the same error mapping as updateRemoteUser,
	 * but an exception thrown by onSuccess is not caught here.
	 */
	public void updateRemotetUserAttr(String username, String attr,
			Object attrObj, final UpdateAccountCallBack updateAccountCallBack) {

		getRESTClient(appkey).updateUserAttrAsync(username, attr, attrObj, new ApiResponseCallback(){

			@Override
			public void onException(Exception e) {
				EMLog.e(TAG, "updateContactLocationInBackground failed: "
						+ e.getLocalizedMessage());
				if(e.getClass().getName().contains("ResourceAccessException")){
					updateAccountCallBack.onFailure(new EMNetworkUnconnectedException(e.getMessage()));
				}else
				updateAccountCallBack.onFailure(new EaseMobException(e.getMessage()));
			}

			@Override
			public void onResponse(ApiResponse response) {
				EMLog.d(TAG, "updateContactLocationInBackground succeed. response: "
						+ response);
				if (response.getError() != null
						&& !"".equals(response.getError())) {
					EMLog.e(TAG, "updateContactLocationInBackground failed: "
							+ response.getErrorDescription());
					updateAccountCallBack.onFailure(new EaseMobException(response
							.getErrorDescription()));
				} else {
					updateAccountCallBack.onSuccess(Client.createUserFromEntity(response.getFirstEntity()));
				}
				
			}
		});
		
	}
	
	
	/**
	 * get the REST client, creating one for the given appkey if none is set
	 */
	public Client getRESTClient(String appkey) {

		// The argument matters only when the client is first created; later calls return the
		// existing client whatever key is passed.
		if (client == null) {
			client = new Client(appkey);
		}
		return client;

	}
	
	public void setRESTClient(Client restClient) {
		client=restClient;
	}
	
	/**
	 * 
	 *build "appkey_userName@domain" using the configured chat domain
	 */
	public static String generateEid(String appkey,String userName) {
		// With app key "abc", user "tom" and DOMAIN "d", this gives "abc_tom@d". DOMAIN is filled
		// by EaseMobUser.readConfiguration.
		return appkey+"_"+userName+"@"+EaseMobUser.DOMAIN;
	}
	
	public static String generateBareEid(String appkey,String userName) {
		return appkey+"_"+userName;
	}

	/**
	 * Reverses generateEid: "abc_tom@d" loses its domain to become "abc_tom", then loses the
	 * configured APPKEY plus "_" to become "tom". An id starting with "@" yields an empty part, so
	 * the whole id is kept instead.
	 */
	public static String convertEIDToUserName(String eid) {
		String eidWithoutDomain=eid;
		if (eid.contains("@")) {
			eidWithoutDomain = eid.substring(0,
					eid.indexOf("@"));
		} 
		
		String username=eidWithoutDomain;
		if(eid==null || "".equals(eidWithoutDomain)){
			username=eid;
		}
				
		
		if(username.startsWith(EaseMobUserConfig.getInstance().APPKEY)){
			username=username.substring(
					(EaseMobUserConfig.getInstance().APPKEY+"_").length());
		}
		
		return username;

	}
	
	
	
	public Map<String, EMUser> getAllUsers() {
		return allUsers;
	}

	/**
	 * Despite the parameter name, the map is keyed by username, as addUser stores it.
	 */
	public EMUser getUserByName(String eid) {
		EMUser user = null;
		try {
			user = allUsers.get(eid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}
	
	public boolean hasUser(String eid)
	{
		boolean hasUser=false;
		try {
			hasUser= allUsers.containsKey(eid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasUser;
		
	}
	
	public List<EMUser> getContactList()
	{
		return contactList;
	}
	
	public void removeUser(String eid)
	{
		try {
			allUsers.remove(eid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		//TODO: need to update contactList too?
		System.err.println("do we need to update contactList too?");

	}
	
	/**
	 * Assigns allUsers directly from the database without rebuilding contactList, unlike
	 * setAllUsers.
	 */
	public void loadAllUsers(){
		
		if(!usersloaded){
			EMLog.d(TAG, "load all users from db");
			allUsers=EMUserDB.getInstance().loadAllUsers();
			EMLog.d(TAG, "total users loaded:"+allUsers.size());
			usersloaded=true;
		}
		
	}
	/**
	 * Sorts the new contact list by header, so every user's header must be non-null or compareTo
	 * throws.
	 */
	void setAllUsers(Map<String, EMUser> value) {
		this.allUsers = value;
		this.contactList = new ArrayList<EMUser>(allUsers.values());
		Collections.sort(contactList, new Comparator<EMUser>() {
			@Override
			public int compare(EMUser lhs, EMUser rhs) {
				return lhs.getHeader().compareTo(rhs.getHeader());
			}
		});
	}
	
	public void setSystemUser(EMUser user){
		systemUser = user;
	}
	
	/**
	 * Returns "" when the user is unknown, the nick is null or empty, or the map is not loaded.
	 */
	public String getUserNickById(String eid){
		try {
			EMUser user = allUsers.get(eid);
			if(user!=null){
				String nick = user.getNick();	
				if(nick!=null && !nick.equals("")){
					return nick;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
		
	}

	private void setCurrentUserName(String username) {
		this.currentUserName = username;
		SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(applicationContext).edit();
		prefs.putString(PREF_CURRENT_USERNAME, username);
		prefs.commit();
	}
	
	
	/**
	 * Falls back to the stored preference, so the name is available after a process restart as
	 * long as a context is set.
	 */
	public String getCurrentUserName() {
		if (currentUserName == null) {
			try {
				currentUserName = PreferenceManager
						.getDefaultSharedPreferences(applicationContext)
						.getString(PREF_CURRENT_USERNAME, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentUserName;
	
	}

	
	
	/**
	 * Saves to the database before updating the map. An avatar download failure is only logged, so
	 * it does not undo the save, and any other error is swallowed.
	 */
	public void addUser(EMUser user) {
		try {
			EMUserDB.getInstance().saveUser(user);
			
			allUsers.put(user.getUsername(), user);
			
			try{
				downloadUserAvator(user);
			}catch(Exception e){
				EMLog.e("downloadUserAvator", "username:"+user.getUsername()+" url:"+user.getAvatorUrl()+
				"message:"+e.getMessage());
			}
			
			EMLog.d(TAG, "add user:"+user.dumpAttributes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateLocalUsers(List<EMUser> remoteContactList)
	{
		int len=remoteContactList.size();
		for(int i=0;i<len;i++){
			EMUser user=remoteContactList.get(i);
			this.updateLocalUser(user);
		}
	}
	
	
	
	/**
	 * An unknown user is added; a known one is replaced in both the database and the map. The
	 * avatar is downloaded again only when the remote user has a URL and the cached user's path is
	 * missing or differs from the remote path.
	 */
	public void updateLocalUser(EMUser remoteContact) {
		
		try {
			EMLog.d(TAG, "start to update user:"+remoteContact.getUsername());
			if (!hasUser(remoteContact.getUsername())) {
				addUser(remoteContact);
			} else {
				EMUser localUser = getUserByName(remoteContact.getUsername());
				EMUserDB.getInstance().updateUser(remoteContact);
				allUsers.put(remoteContact.getUsername(),  remoteContact);

				if (remoteContact.avatorUrl != null && (localUser.avatorPath==null || !localUser.avatorPath.equals(remoteContact.avatorPath))) {
					downloadUserAvator(remoteContact);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	/**
	 * All-or-nothing: a null name is looked up as "", and the first name not in allUsers throws,
	 * so no partial list is returned.
	 */
	public List<EMUser> getUsersByName(List<String> userNameList) throws EaseMobException {

			int len = userNameList.size();
			ArrayList<EMUser> userList=new ArrayList<EMUser>(len);
			for(int i=0;i<len;i++){
				EMUser user = allUsers.get(userNameList.get(i)==null?"":userNameList.get(i));
				if(user == null){
					throw new EaseMobException("cant find user with name:"+userNameList.get(i));
				}else{
					userList.add(user);
				}
				
			}
			return userList;
		} 
		

	
	
	/**
	 * The file name is the text after the last "/" of the URL (".../a/b.png" gives "b.png") and is
	 * saved at the thumbnail path. The header uses whatever token the chat config holds when the
	 * task runs.
	 */
	private void downloadUserAvator(final EMUser user) {		
		if (user.avatorUrl != null) {
			System.err.println("!!! need to check if local avator image exists or not");

			Runnable downloadRun=new Runnable(){

				@Override
				public void run() {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", "Bearer "+EMChatConfig.getInstance().AccessToken);
					headers.put("Accept", "application/octet-stream");
					
					HttpFileManager hfm = new HttpFileManager(EaseMobUserConfig.getInstance().applicationContext,
								EMChatConfig.getInstance().getStorageUrl());
					
					final String imagename=user.getAvatorUrl().substring(user.getAvatorUrl().lastIndexOf("/")+1, user.getAvatorUrl().length());

					final String localFilePath = UserUtil.getThumbAvatorPath(imagename).getAbsolutePath();

					hfm.downloadThumbnailFile(user.getAvatorUrl(), localFilePath, EaseMobUserConfig.getInstance().APPKEY,
							null, headers, new CloudOperationCallback() {
								@Override
								public void onProgress(int progress) {

								}

								@Override
								public void onError(String msg) {
									Log.e(TAG, "downloadThumbnailFile failed: "
											+ msg);
								}

								@Override
								public void onSuccess(String resultMsg) {
									Log.d(TAG, "downloadThumbnailFile succeed");
									
									 // Evicts the cached "th" + name entry so the next read loads
									 // the newly downloaded file.
									 if(AvatorUtils.getAvatorCache().get("th"+imagename)!=null){
										 AvatorUtils.getAvatorCache().remove("th"+imagename);
										  
									 }

								}
							});
				}};
				
			mPool.execute(downloadRun);
		}
	}
	
	
	
	/**
	 * Key under which the access token is kept in default preferences.
	 */
	private static String PREF_TOKEN="easemob_accesstoken";

	/**
	 * get access token from preference 
	 */
	public static String getAccessToken(Context context){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(PREF_TOKEN, null);
	}
	
	public static void setAccessToken(String token,Context context) {
				SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		      SharedPreferences.Editor editor=sp.edit();
              editor.putString(PREF_TOKEN, token);
		      editor.commit();
	}
	
	/**
	 * Stores the pin code only when both email and pin code are non-empty.
	 */
	public void addStranger(Context ctx,String email,String pinCode){
	    	if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pinCode))
			SharedPreferencesUtil.getInstance().setConfig(ctx, STRANGER_TABLE, email, pinCode);
	    }
	    
	 /**
	  * Returns "" when the email is empty or nothing is stored for it.
	  */
	 public String getStrangerPinCode(Context ctx,String email){
	    	String pinCode="";
	    	if(!TextUtils.isEmpty(email))
	    	pinCode=SharedPreferencesUtil.getInstance().getConfig(ctx, STRANGER_TABLE, email, "");
	    	return pinCode;
	 }
	    
	
}
