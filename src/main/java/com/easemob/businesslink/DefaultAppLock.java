/*
 * Stores and checks the app lock password in default shared preferences through a singleton.
 * setPassword surrounds the new password with a fixed salt, DES-encrypts it with a key built from
 * a fixed string, and saves it Base64-encoded, dropping any old-format entry. verifyPassword still
 * accepts the old format, an MD5 of salt, password and salt, while that key exists.
 * isPasswordLocked reports whether either entry exists, and BusinesslinkApplication.verify uses it
 * to decide whether to show the passcode screen.
 */
package com.easemob.businesslink;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.easemob.businesslink.utils.CommonUtils;

import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DefaultAppLock {
    private static final String OLD_APP_LOCK_PASSWORD_PREF_KEY = "smt_app_lock_password_key";  //老版密码
    private static final String OLD_PASSWORD_SALT = "sadasauidhsuyeuihdahdiauhs";

    /**
     * Set to the current time on a successful verify and cleared by forcePasswordLock.
     */
    private Date lostFocusDate;
    
    private Application currentApp;
    private SharedPreferences settings;



    private static DefaultAppLock instance;
    
    /**
     * Creates the instance on first call; later calls ignore their argument and return the first
     * instance.
     */
    public static DefaultAppLock getInstance(Application currentApp) {
        if(instance == null) {
            instance = new DefaultAppLock(currentApp);
        }
        return instance;
    }

    public DefaultAppLock(Application currentApp) {
        this.settings = PreferenceManager.getDefaultSharedPreferences(currentApp);
        this.currentApp = currentApp;
    }

    public void forcePasswordLock() {
    	 lostFocusDate = null;
    }

    /**
     * The old key takes priority: the input is hashed as MD5(salt+password+salt) and compared with
     * the stored hash. Otherwise the stored value is decrypted and compared with
     * salt+password+salt.
     */
    public boolean verifyPassword(String password) {
    	String salt="";
    	String cryptedPassword="";
        //判断是否存在老版本密码
        if(settings.contains(OLD_APP_LOCK_PASSWORD_PREF_KEY)) {
        	cryptedPassword=settings.getString(OLD_APP_LOCK_PASSWORD_PREF_KEY, "");
        	salt=OLD_PASSWORD_SALT;
            password = CommonUtils.getMd5Hash(salt+ password + salt);
        } else if(settings.contains("PASSWORD_PREFERECENCE_KEY")){
        	cryptedPassword=settings.getString("PASSWORD_PREFERECENCE_KEY", "");
        	cryptedPassword = decryptPassword(cryptedPassword);
        	salt="PASSWORD_SALT";
        	password=salt+password+salt;
        }
        // The case-insensitive comparison lets an MD5 hex string match whatever letter case it was
        // stored in.
        if(password.equalsIgnoreCase(cryptedPassword)) {
            lostFocusDate = new Date();
            return true;
        }
        return false;
    }

    /**
     * Passing null removes both entries, which unlocks the app. Otherwise the new entry replaces
     * any old-format one, so later verifies take the decrypt path. It returns true even when
     * commit fails.
     */
    public boolean setPassword(String newPassword) {
        SharedPreferences.Editor editor = settings.edit();
        if(newPassword == null) {
            editor.remove(OLD_APP_LOCK_PASSWORD_PREF_KEY);
            editor.remove("PASSWORD_PREFERECENCE_KEY");
            editor.commit();
        } else {
        	newPassword="PASSWORD_SALT"+newPassword+"PASSWORD_SALT";
        	String cryptedPassword = encryptPassword(newPassword);
        	editor.putString("PASSWORD_PREFERECENCE_KEY", cryptedPassword);
        	editor.remove(OLD_APP_LOCK_PASSWORD_PREF_KEY);
            editor.commit();
        }
        return true;
    }

    public boolean isPasswordLocked() {
        if(settings.contains(OLD_APP_LOCK_PASSWORD_PREF_KEY)||settings.contains("PASSWORD_PREFERECENCE_KEY")) {
            return true;
        }
        return false;
    }


    /**
     * On any failure the salted input is returned unencrypted; decryptPassword likewise returns
     * its input unchanged on failure.
     */
    private String encryptPassword(String passwordInClear) {
        String encryptedPwd = passwordInClear;
        try {
	        DESKeySpec keySpec = new DESKeySpec("PASSWORD_ENC_SECRET".getBytes("UTF-8"));
	    	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	    	SecretKey key = keyFactory.generateSecret(keySpec);
	    	byte[] cleartext = passwordInClear.getBytes("UTF-8");      
	    	Cipher cipher = Cipher.getInstance("DES"); // cipher is not thread safe
	    	cipher.init(Cipher.ENCRYPT_MODE, key);        
	    	encryptedPwd = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
        } catch (Exception e) {
        	 
        }
        
        return encryptedPwd;    	 

    }

    private String decryptPassword(String inputString) {
        String decryptedPwd = inputString;

        try {        
           DESKeySpec keySpec = new DESKeySpec("PASSWORD_ENC_SECRET".getBytes("UTF-8"));
	   	   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	   	   SecretKey key = keyFactory.generateSecret(keySpec);
              
           // Uses the same Base64 flags as encryptPassword.
           byte[] encrypedPwdBytes = Base64.decode(inputString, Base64.DEFAULT);
           
           Cipher cipher=Cipher.getInstance("DES");
           // cipher is not thread safe
           cipher.init(Cipher.DECRYPT_MODE, key);
           byte[] plainTextPwdBytes = cipher.doFinal(encrypedPwdBytes);
           decryptedPwd=new String(plainTextPwdBytes);
           
        } catch (Exception e) {
        }
        
        return decryptedPwd;   

     }



}
