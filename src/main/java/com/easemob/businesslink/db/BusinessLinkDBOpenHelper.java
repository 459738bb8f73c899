/*
 * Opens and creates the per-user SQLite database behind BusinessLinkDB and holds one shared helper
 * in the static instance. The file name is fixed when the helper is built, from the user signed in
 * at that moment. closeDB clears the instance, so the next getInstance builds a helper for whoever
 * is signed in then. On first open, onCreate builds the call-record, group and contact-by-group
 * tables.
 */
package com.easemob.businesslink.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 该类是通讯录的数据库操作类
 */
public class BusinessLinkDBOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade when an older file is opened.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Public and mutable; closeDB resets it to null so the next getInstance creates a fresh
	 * helper.
	 */
	public static BusinessLinkDBOpenHelper instance;	

	// 最近通话记录表
	public static final String CALLRECORD_TABLE_CREATE = 
		      "CREATE TABLE  IF NOT EXISTS " + 
			  BusinessLinkDB.CallRecordTable.TABLE_NAME + " (" 
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_ID+" TEXT PRIMARY KEY" + ", "
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_USER_ID+" TEXT"+ ", "
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_CALL_TYPE+" INTEGER" + ", "
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_START_TIME+" TEXT"+ ", "
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_STOP_TIME+" TEXT"+ ", "
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_ACTIVE+" BIT"+ ", "
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_DURATION+" TEXT"+ ", "
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_OTHER_USER_NAME+" TEXT"+ ", "
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_CALL_STATUS+" INTEGER"+ ", "
			  +BusinessLinkDB.CallRecordTable.COLUMN_NAME_OTHER_PHONE+" TEXT" +"); ";	
	// 联系人群组表
	public static final String GROUP_TABLE_CREATE = 
		      "CREATE TABLE  IF NOT EXISTS " + 
			  BusinessLinkDB.GroupTable.TABLE_NAME + " (" 
			  +BusinessLinkDB.GroupTable.COLUMN_NAME_ID+" TEXT PRIMARY KEY" + ", "
			  +BusinessLinkDB.GroupTable.COLUMN_NAME_GROUP_NAME+" TEXT"+ ", "
			  +BusinessLinkDB.GroupTable.COLUMN_NAME_CREATE_TIME+" TEXT"+");";	
	// 联系人组表
	public static final String CONTACT_BY_GROUP_TABLE_CREATE = 
		      "CREATE TABLE  IF NOT EXISTS " + 
			  BusinessLinkDB.ContactByGroupTable.TABLE_NAME + " (" 
			  +BusinessLinkDB.ContactByGroupTable.COLUMN_NAME_ID+" TEXT PRIMARY KEY" + ", "
			  +BusinessLinkDB.ContactByGroupTable.COLUMN_NAME_GROUP_ID+" TEXT"+ ", "
			  +BusinessLinkDB.ContactByGroupTable.COLUMN_NAME_USER_NAME+" TEXT" + ", "
			  +BusinessLinkDB.ContactByGroupTable.COLUMN_NAME_CREATE_TIME +"  TEXT" +"); ";	

	/**
	 * 单例模式获得唯一的数据库操作对象
	 * @return dbopenhelper对象
	 */
	public static synchronized BusinessLinkDBOpenHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so the helper does not hold on to an activity.
			instance = new BusinessLinkDBOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 类的构造函数
	 * context: 应用程序实例句柄
	 */
	public BusinessLinkDBOpenHelper(Context context) {
		// The database name is resolved once here, from the current user name.
		super(context, BusinessLinkDB.getDatabaseName(context), null, DATABASE_VERSION);
	}	
	/**
	 * 关闭数据库写入
	 */
	public static void closeDB(){
		if (instance!=null){
			try{
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// Cleared even when closing threw, so a later getInstance never returns the closed
			// helper.
			instance = null;
		}
	}

	/**
	 * Runs only when the database file is first created; IF NOT EXISTS in each statement skips
	 * tables that already exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建最近通话记录表
		db.execSQL(CALLRECORD_TABLE_CREATE);
		// 创建联系人群组表
		db.execSQL(GROUP_TABLE_CREATE);	
		// 创建联系人组表
		db.execSQL(CONTACT_BY_GROUP_TABLE_CREATE);	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
