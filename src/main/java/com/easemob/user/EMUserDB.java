/*
 * Stores user profiles in a per-user SQLite database, one row per user in a single table keyed by
 * username. initDB must run first: it records the application context and the current user, closes
 * the open database when the user changes and builds the singleton that getInstance returns. Every
 * query method reaches the database through the UserDBOpenHelper singleton, which is built for
 * whichever user name it first sees and reset only by closeDB. The row order in CREATE_USER_TABLE
 * fixes the column indexes that loadUserFromCursor reads, and the load, save, update and delete
 * methods catch their own exceptions, logging them instead of throwing.
 */
package com.easemob.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixsarex.util.EMLog;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户数据管理类
 * 
 */

public class EMUserDB {
    private static String TAG = "userdb";
    /**
     * Replaced by initDB whenever the user name changes; null until initDB first runs.
     */
    private static EMUserDB instance = null;
    /**
     * Names the user whose database file every query method opens.
     */
    private static String currentUserName = null;
    /**
     * Kept from initDB so the query methods can open the helper without a context argument.
     */
    private static Context appContext = null;
    private EMUserDB(String username) {
        try{
            currentUserName = username;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Calling again with the same user returns early and keeps the open database; a different user
     * closes the old one first, which clears the helper singleton so the next query opens the new
     * user's file.
     */
    static void initDB(Context applicationContext, String username){
        appContext = applicationContext;
        
        if(instance != null){
            if(!username.equals(currentUserName)){
                instance.closeDatabase();
            }else{
                // db already open
                return;
            }
        }
        
        // Set before building the instance so that any query made during the preload below opens
        // the new user's database.
        currentUserName = username;
        instance = new EMUserDB(username);
        
        // preload all users
        EMUserManager.getInstance().loadAllUsers();
        
    }

    /**
     * 获取db instance
     */
    public static EMUserDB getInstance() {
        // A missing initDB call is only logged with a stack trace, and null is still returned, so
        // callers fail at their first use of the result.
        if (instance == null) {
            Exception ex = new Exception();
            ex.printStackTrace();
        }

        return instance;
    }
    
    /**
     * 关闭数据库
     */
    public void closeDatabase(){
        UserDBOpenHelper.closeDB();
        EMLog.d(TAG, "close user db");
    }
    
    /**
     * 装载所有用户
     */
    public Map<String, EMUser> loadAllUsers() {
        // Keyed by username, so duplicate names would collapse to one entry, though the primary
        // key keeps them unique in the table.
        Map<String, EMUser> users = new Hashtable<String, EMUser>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = UserDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            cursor = db.rawQuery("select * from " + USER_TABLE_NAME, new String[] {});

            // An empty table returns the empty map straight away.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return users;
            }

            // One bad row, for instance one whose attributes column isn't valid JSON, throws out
            // of this loop, and the catch below returns only the users read before it.
            do {
                EMUser user = loadUserFromCursor(cursor);
                users.put(user.getUsername(), user);
            } while (cursor.moveToNext());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) cursor.close();
        }

        EMLog.d(TAG, "load users from db:" + users.size());
        return users;
    }
    
    /**
     * Reads columns by position, so the indexes 0 to 13 must match the column order in
     * CREATE_USER_TABLE; adding or reordering columns there breaks this mapping.
     */
    private EMUser loadUserFromCursor(Cursor cursor) throws Exception{
        EMUser user = new EMUser();

        user.setUserName(cursor.getString(0));
        user.setNick(cursor.getString(1));
        user.setEid(cursor.getString(2));
        user.signature = cursor.getString(3);
        user.avatorUrl = cursor.getString(4);
        user.avatorPath = cursor.getString(5);
        user.email = cursor.getString(6);
        user.mobile = cursor.getString(7);
        user.telephone = cursor.getString(8);
        user.organization = cursor.getString(9);
        user.permissions = cursor.getString(10);
        user.header = cursor.getString(11);
        // The boolean put by saveUser is stored by SQLite as 1 or 0, so any positive value reads
        // back as active.
        user.actived = cursor.getInt(12)>0?true:false;
        String jsonString = cursor.getString(13);
        EMLog.d(TAG, "ext attr json string:" + jsonString);
        // The attributes column holds the string written from getPropertiesJson; if it can't be
        // parsed, the whole row fails.
        JSONObject jobj = new JSONObject(jsonString);
        user.setPropertiesJson(jobj);
        return user;
        
    }
    
    /**
     * 获取一个user
     * 
     * @param username
     */
    public EMUser loadUser(String username) {
        // Any exception, whether from the query, the JSON parse or the debug print, leaves this
        // method returning null.
        EMUser user = null;
        try {
            SQLiteDatabase db = UserDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from " + USER_TABLE_NAME + " where username "
                                                + " =?",
                                        new String[] { username });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    user = loadUserFromCursor(cursor);
                }
                cursor.close();
            }

            System.err.println("db load user:" + user.dumpAttributes());
        } catch (Exception e) {
            e.printStackTrace();
            user = null;
        }

        return user;
    }

    /**
     * 保存一个user
     * 
     * @param user
     */
    public void saveUser(EMUser user) {
        // Writes a new row; the catch only sees exceptions from building the values, not a failed
        // insert.
        try {
            SQLiteDatabase db = UserDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_USERNAME, user.getUsername());
            values.put(COLUMN_NICK, user.getNick());
            values.put(COLUMN_EID, user.getEid());
            values.put(COLUMN_SIGNATURE, user.signature);
            values.put(COLUMN_AVATORURL, user.avatorUrl);
            values.put(COLUMN_AVATORPATH, user.avatorPath);
            values.put(COLUMN_EMAIL, user.email);
            values.put(COLUMN_MOBILE, user.mobile);
            values.put(COLUMN_TELEPHONE, user.telephone);
            values.put(COLUMN_ORGANIZATION, user.organization);
            values.put(COLUMN_PERMISSION, user.permissions);
            values.put(COLUMN_ACTIVED, user.actived);
            values.put(COLUMN_HEADER, user.header);
            values.put(COLUMN_ATTRIBUTES, user.getPropertiesJson());
            // insert does not replace: if a row with the same username already exists, or eid is
            // null against its not-null column, the row is not written, so existing users must go
            // through updateUser.
            db.insert(USER_TABLE_NAME, null, values);
            EMLog.d(TAG, "save user to db username:" + user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 更新一个user
     * 
     * @param user
     */
    public void updateUser(EMUser user) {
        // Rewrites every column except username for the row whose username matches; if no row
        // matches, nothing changes and nothing is inserted.
        try {
            SQLiteDatabase db = UserDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_NICK, user.getNick());
            values.put(COLUMN_EID, user.getEid());
            values.put(COLUMN_SIGNATURE, user.signature);
            values.put(COLUMN_AVATORURL, user.avatorUrl);
            values.put(COLUMN_AVATORPATH, user.avatorPath);
            values.put(COLUMN_EMAIL, user.email);
            values.put(COLUMN_MOBILE, user.mobile);
            values.put(COLUMN_TELEPHONE, user.telephone);
            values.put(COLUMN_ORGANIZATION, user.organization);
            values.put(COLUMN_PERMISSION, user.permissions);
            values.put(COLUMN_ACTIVED, user.actived);
            values.put(COLUMN_ATTRIBUTES, user.getPropertiesJson());
            values.put(COLUMN_HEADER, user.header);
            
            db.update(USER_TABLE_NAME, values, COLUMN_USERNAME + " = ?", new String[]{user.getUsername()});
            EMLog.d(TAG, "updated user username:" + user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从数据库中删除指定用户
     * 
     * @param username
     */
    public void deleteUser(String username) {
        try {
            SQLiteDatabase db = UserDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            // ret is the number of rows removed, 0 when the user isn't stored.
            int ret = db.delete(USER_TABLE_NAME, COLUMN_USERNAME + " = ?", new String[] { username });
            EMLog.d(TAG, "deleted user:" + username + " return:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String USER_TABLE_NAME = "user";
    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_NICK = "nick";
    private static final String COLUMN_EID = "eid";
    private static final String COLUMN_AVATORURL = "avatorurl";
    private static final String COLUMN_AVATORPATH = "avatorpath";
    private static final String COLUMN_SIGNATURE = "signature";
    private static final String COLUMN_HEADER = "header";
    private static final String COLUMN_EMAIL = "email";
    private static final String COLUMN_MOBILE = "mobile";
    private static final String COLUMN_TELEPHONE = "telephone";
    private static final String COLUMN_ORGANIZATION = "organization";
    private static final String COLUMN_PERMISSION = "permission";
    private static final String COLUMN_ACTIVED = "actived";
    private static final String COLUMN_ATTRIBUTES = "attributes";

    /**
     * Column order here fixes the cursor indexes used by loadUserFromCursor, since that method
     * reads the result of select *.
     */
    private static final String CREATE_USER_TABLE = "CREATE TABLE "
                                                            + USER_TABLE_NAME + " ("
                                                            + COLUMN_USERNAME + " TEXT PRIMARY KEY, "
                                                            + COLUMN_NICK+ " text, "
                                                            + COLUMN_EID+ " text not null, "
                                                            + COLUMN_SIGNATURE+ " TEXT, "
                                                            + COLUMN_AVATORURL+ " TEXT, "
                                                            + COLUMN_AVATORPATH+ " TEXT, "
                                                            + COLUMN_EMAIL+ " TEXT, "
                                                            + COLUMN_MOBILE+ " TEXT, "
                                                            + COLUMN_TELEPHONE+ " TEXT, "
                                                            + COLUMN_ORGANIZATION+ " TEXT, "
                                                            + COLUMN_PERMISSION+ " TEXT, "
                                                            + COLUMN_HEADER+ " TEXT,"
                                                            + COLUMN_ACTIVED+ " boolean, "
                                                            + COLUMN_ATTRIBUTES+ " text"
                                                            + ");";

    /**
     * Raising this makes onUpgrade drop and recreate the table, losing all stored users.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Appended to the user name, so user u1 gets the database file u1_emuser.db.
     */
    private static final String DATABASE_NAME = "_emuser.db";

    /**
     * Holds at most one open helper at a time, shared by all query methods.
     */
    private static class UserDBOpenHelper extends SQLiteOpenHelper {
        private static UserDBOpenHelper instance = null;

        private UserDBOpenHelper(Context context, String username) {
            super(context, username + DATABASE_NAME, null, DATABASE_VERSION);
            EMLog.d(TAG, "created userdb for :" + username);
        }
        
        /**
         * Once an instance exists, the context and username arguments are ignored until closeDB
         * clears it, so switching users depends on initDB calling closeDatabase first.
         */
        public static UserDBOpenHelper getInstance(Context context, String username){
            if(instance == null){
                instance = new UserDBOpenHelper(context, username);
            }
            
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_USER_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE_NAME);
            onCreate(db);
        }
        
        /**
         * Getting the writable database before closing opens it if no query has yet; clearing
         * instance lets the next getInstance build a helper for the current user.
         */
        public static void closeDB(){
            if(instance != null){
                try{
                    SQLiteDatabase db = instance.getWritableDatabase();
                    db.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
                
                instance = null;
            }
        }
        
    }

}
