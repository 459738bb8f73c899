/*
 * Static data-access helpers for the per-user call-record database, which update, insert, delete
 * and query rows of the CALL_RECORD table. Table and column names live in the nested
 * CallRecordTable, GroupTable and ContactByGroupTable classes. Every method gets its database from
 * the shared BusinessLinkDBOpenHelper singleton, so all of them act on the file named for the user
 * who was signed in when that helper was built. Writes report success as a boolean, and reads
 * return a list that is empty or partial on error, so no exception reaches the caller.
 */
package com.easemob.businesslink.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类是通讯录的数据库操作类
 */
public class BusinessLinkDB {
	private static String TAG = BusinessLinkDB.class.getSimpleName();
	

	/**
	 * 根据当前用户名获取数据库名
	 * @return 数据库名
	 */
	public static String getDatabaseName(Context context){
		// The name depends only on the current user name, e.g. "alice" gives
		// "alice_BusinessLinkDB.db".
		return (EMUserManager.getInstance().getCurrentUserName()) + "_BusinessLinkDB.db";
	}

	/**
	 * 更新通话记录的时长和停止通话时间
	 * @param context
	 * @param tableId id
	 * @param stop_time 停止通话时间
	 * @param durTime 通话时长
	 */
	public static boolean updateCallRecord(Context context, String tableId,String stop_time,String durTime){
		// The result is true unless execSQL throws, so an ID that matches no row still reports
		// success.
		boolean isSuccessful = true;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		String strSql = " update " +CallRecordTable.TABLE_NAME
				+ " set " +CallRecordTable.COLUMN_NAME_STOP_TIME +"=?, "
				+ CallRecordTable.COLUMN_NAME_DURATION +"=?"
				+   " where " + CallRecordTable.COLUMN_NAME_ID + "=?";
				try{
					// Values are bound in placeholder order: stop time, duration, then the row ID.
					db.execSQL(strSql, new Object[]{stop_time, durTime, tableId});
			    }
				catch(Exception e){ 
					isSuccessful = false;
				}
		return isSuccessful;
	}
	/**
	 * 更新通话类型
	 * @param context
	 * @param tableId
	 * @param call_type
	 */
	public static boolean updateCallRecord(Context context, String tableId,int call_type){
		boolean isSuccessful = true;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		// call_type is an int, so it is written straight into the SQL text while the row ID is
		// bound; as above, only an exception turns the result false.
		String strSql = " update " +CallRecordTable.TABLE_NAME
				+ " set " +CallRecordTable.COLUMN_NAME_CALL_TYPE +"=" + call_type + " "
				+   " where " + CallRecordTable.COLUMN_NAME_ID + "=?";
				try{
					db.execSQL(strSql, new Object[]{tableId});
			    }
				catch(Exception e){ 
					isSuccessful = false;
				}
		return isSuccessful;
	}
	/**
	 * 插入对象
	 * @param cvs 在该类中构造的数值对象
	 * @param tableName 表名
	 */
	public static boolean insertTable(Context context,ContentValues cvs,String tableName){
		boolean isSuccessful = true;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		try{
			 db.beginTransaction();
			 // With CONFLICT_IGNORE, a row whose primary key ID already exists is skipped and -1
			 // is returned, which makes the result false without throwing.
			 long rowId=db.insertWithOnConflict(tableName, null, cvs,SQLiteDatabase.CONFLICT_IGNORE);
			 if(rowId==-1)isSuccessful=false;
			 // The transaction is marked successful even when the row was ignored; endTransaction
			 // in finally commits it or, after an exception, rolls it back.
			 db.setTransactionSuccessful();
		 }
		 catch(Exception e){
			 isSuccessful = false;
			 SMTLog.e(TAG, e.getMessage());
		 }
		 finally{
			 db.endTransaction();
		 }
		return isSuccessful;
	}
	/**
	 * 新增通话记录
	 * @param context
	 * @param entity    通话记录实体
	 */
	public static boolean insertCallRecord(Context context,CallRecordEntity entity){
		// A record with a null or empty OTHER_PHONE is never stored, and the query methods filter
		// and group on that column.
		if(TextUtils.isEmpty(entity.OTHER_PHONE))
			return false;
		ContentValues cvs = new ContentValues();
		// A missing ID is generated and written back into the entity, so the caller can later pass
		// entity.ID to updateCallRecord or deleteCallRecord.
		if(entity.ID==null)
		 entity.ID = CommonUtils.getUniqueID();
		cvs.put(CallRecordTable.COLUMN_NAME_ID, entity.ID);
		// ACTIVE is a boolean here; both readers get it back as text and treat only "1" as true.
		cvs.put(CallRecordTable.COLUMN_NAME_ACTIVE, entity.ACTIVE);
		cvs.put(CallRecordTable.COLUMN_NAME_CALL_TYPE, entity.CALL_TYPE);
		cvs.put(CallRecordTable.COLUMN_NAME_DURATION, entity.DURATION);
		cvs.put(CallRecordTable.COLUMN_NAME_OTHER_PHONE, entity.OTHER_PHONE);
		cvs.put(CallRecordTable.COLUMN_NAME_START_TIME, entity.START_TIME);
		cvs.put(CallRecordTable.COLUMN_NAME_STOP_TIME, entity.STOP_TIME);
		cvs.put(CallRecordTable.COLUMN_NAME_USER_ID, entity.USER_ID);
		cvs.put(CallRecordTable.COLUMN_NAME_CALL_STATUS, entity.CALL_STATUS);
		cvs.put(CallRecordTable.COLUMN_NAME_OTHER_USER_NAME, entity.OTHER_USER_NAME);
		
		return insertTable(context,cvs,CallRecordTable.TABLE_NAME);
	}
	
	/**
	 * 删除最近通话记录.
	 * @param context
	 * @param ID 通话记录的主键值
	 * @return bool 是否删除成功
	 */
	public static boolean deleteCallRecord(Context context,String ID){
		boolean isSuccessful = false;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
			try
			{
				// The literal "id" matches the ID column because SQLite column names are
				// case-insensitive; the result is true only when at least one row was removed.
				int rows=db.delete(CallRecordTable.TABLE_NAME, "id=?", new String[]{ID});
				if (rows>0)
					isSuccessful=true;
			}
			catch(Exception e){
				isSuccessful = false;
				SMTLog.e(TAG, e.getMessage());
			}
		return isSuccessful;
	}
	/**
	 * 根据电话号码删除最近通话记录.
	 * @param context
	 * @param telphone 电话号码
	 * @return bool 是否删除成功
	 */
	public static boolean deleteCallRecordByTel(Context context,String telphone){
		boolean isSuccessful = false;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		try{
			// Removes every record for that number, so one call can delete several rows and return
			// true.
			int rows=db.delete(CallRecordTable.TABLE_NAME, "OTHER_PHONE=?", new String[]{telphone});
			if (rows>0)
				isSuccessful=true;
		}
		catch(Exception e){
			isSuccessful = false;
			SMTLog.e(TAG, e.getMessage());
		}
			
		return isSuccessful;
	}
	/**
	 * 查询最近通话记录列表
	 * @param context
	 * @param otherPhone 对方手机号.如果传入该参数表示查该列表 可传入null查所有
	 * @return
	 */
	public static List<CallRecordEntity> getCallListByUserName(Context context,String otherPhone){
		//信息列表
		List<CallRecordEntity> mList = new ArrayList<CallRecordEntity>();
		// "1=1" lets the optional phone filter be appended with "and" whether or not it is
		// present.
		String appWhere = " where 1=1 ";
		String[] selectionArgs = null;
		// A null or empty otherPhone leaves the filter off, so records for all numbers are listed.
		if(!TextUtils.isEmpty(otherPhone)){
			appWhere = appWhere + " and " +CallRecordTable.COLUMN_NAME_OTHER_PHONE +"=?";
			selectionArgs = new String[]{otherPhone};
		}
			
		// START_TIME is TEXT, so "desc" orders by string comparison, and "limit 0,20" keeps the
		// first 20 rows of that order.
		String strSql = "select * from "+CallRecordTable.TABLE_NAME
						 + appWhere
				         + " order by " +CallRecordTable.COLUMN_NAME_START_TIME +" desc limit 0,20" ;
		Cursor db_cursor = null;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getReadableDatabase();
		// If the database is not open, the empty list is returned.
		if (db.isOpen()) {
			try {			
				db_cursor=db.rawQuery(strSql, selectionArgs);
				while (db_cursor.moveToNext()) {				
					CallRecordEntity entity = new CallRecordEntity();
					
					entity.ID =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_ID));
					entity.ACTIVE =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_ACTIVE)).equals("1");
					entity.CALL_TYPE =db_cursor.getInt(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_CALL_TYPE));
					entity.DURATION =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_DURATION));
					entity.OTHER_PHONE =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_OTHER_PHONE));
					entity.START_TIME =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_START_TIME));
					entity.STOP_TIME =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_STOP_TIME));
					entity.USER_ID =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_USER_ID));
					entity.OTHER_USER_NAME = db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_OTHER_USER_NAME));
					entity.CALL_STATUS =db_cursor.getInt(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_CALL_STATUS));
					mList.add(entity);
				}
				
			} catch (Exception e) {
				// An exception stops the loop, and the entities read before it stay in the
				// returned list.
				SMTLog.e(TAG, e.getMessage());	
				e.printStackTrace();
			} finally {
				if(db_cursor!=null) 
					db_cursor.close();
			}
		} 
		return mList;
	}
	/**
	 * 查询所有最近通话记录列表
	 * @param context
	 * @return
	 */
	public static List<CallRecordEntity> getAllCallRecord(Context context){
		//信息列表
		List<CallRecordEntity> mList = new ArrayList<CallRecordEntity>();
			
		// Groups rows by OTHER_PHONE and adds a "count" column holding the number of rows per
		// number, so three calls with one number come back as one entity with count 3; at most 20
		// numbers are returned.
		String strSql = "select *,Count("+CallRecordTable.COLUMN_NAME_OTHER_PHONE +")"+" as 'count' from "+CallRecordTable.TABLE_NAME
						 + " group by "+ CallRecordTable.COLUMN_NAME_OTHER_PHONE
				         + " order by " +CallRecordTable.COLUMN_NAME_START_TIME +" desc limit 0,20" ;
		Cursor db_cursor = null;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getReadableDatabase();
		if (db.isOpen()) {
			try {			
				db_cursor=db.rawQuery(strSql, null);
				while (db_cursor.moveToNext()) {				
					CallRecordEntity entity = new CallRecordEntity();
					
					entity.ID =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_ID));
					entity.ACTIVE =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_ACTIVE)).equals("1");
					entity.CALL_TYPE =db_cursor.getInt(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_CALL_TYPE));
					entity.DURATION =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_DURATION));
					entity.OTHER_PHONE =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_OTHER_PHONE));
					entity.START_TIME =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_START_TIME));
					entity.STOP_TIME =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_STOP_TIME));
					entity.USER_ID =db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_USER_ID));
					entity.OTHER_USER_NAME = db_cursor.getString(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_OTHER_USER_NAME));
					entity.CALL_STATUS =db_cursor.getInt(db_cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_CALL_STATUS));
					// count comes only from this grouped query; getCallListByUserName never sets
					// it.
					entity.count =db_cursor.getInt(db_cursor.getColumnIndex("count"));
					mList.add(entity);
				}
				
			} catch (Exception e) {	
				SMTLog.e(TAG, e.getMessage());	
				e.printStackTrace();
			} finally {
				if(db_cursor!=null) 
					db_cursor.close();
			}
		} 
		return mList;
	}
	/**
	 * 最近通话记录Table
	 */
	public static abstract class CallRecordTable implements BaseColumns {
		/**
		 * Names for the CALL_RECORD table, whose rows are keyed by the ID text column created in
		 * BusinessLinkDBOpenHelper.
		 */
		public static final String TABLE_NAME = "CALL_RECORD";
		public static final String COLUMN_NAME_ID = "ID";
		public static final String COLUMN_NAME_USER_ID = "USER_ID";
		public static final String COLUMN_NAME_CALL_TYPE = "CALL_TYPE";
		public static final String COLUMN_NAME_START_TIME = "START_TIME";
		public static final String COLUMN_NAME_STOP_TIME = "STOP_TIME";
		public static final String COLUMN_NAME_ACTIVE = "ACTIVE";
		public static final String COLUMN_NAME_DURATION = "DURATION";
		public static final String COLUMN_NAME_OTHER_USER_NAME = "OTHER_USER_NAME";
		public static final String COLUMN_NAME_CALL_STATUS = "CALL_STATUS";
		public static final String COLUMN_NAME_OTHER_PHONE = "OTHER_PHONE";
	}
	/**
	 * 群分组Table
	 */
	public static abstract  class GroupTable implements BaseColumns {
		/**
		 * Names for the CONTACT_GROUP table, which BusinessLinkDBOpenHelper.onCreate creates.
		 */
		public static final String TABLE_NAME = "CONTACT_GROUP";
		public static final String COLUMN_NAME_ID = "ID";
		// 群分组名称
		public static final String COLUMN_NAME_GROUP_NAME = "GROUP_NAME";
	    // 创建时间
		public static final String COLUMN_NAME_CREATE_TIME = "CREATE_TIME";	
	}
	/**
	 * 联系人通话组Table
	 */
	public static abstract  class ContactByGroupTable implements BaseColumns {
		/**
		 * Names for CONTACT_BY_GROUP, which pairs a user name with a GROUP_ID.
		 */
		public static final String TABLE_NAME = "CONTACT_BY_GROUP";
		public static final String COLUMN_NAME_ID = "ID";
		// 联系人用户名
		public static final String COLUMN_NAME_USER_NAME = "USER_NAME";
		// 群ID
		public static final String COLUMN_NAME_GROUP_ID = "GROUP_ID";
	    // 创建时间
		public static final String COLUMN_NAME_CREATE_TIME = "CREATE_TIME";
	}
}
