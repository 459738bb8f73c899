/*
 * Static helpers that store contact groups, group memberships and call records in the app's SQLite
 * database through the BusinessLinkDBOpenHelper singleton. Writes go through insertTable and
 * updateTable, and each of those wraps one insert or one update by ID in its own transaction and
 * returns success as a boolean. Reads build entity lists from raw queries and give back an empty
 * list or null when they fail. Saving a group inserts its row first and then replaces its
 * membership rows, and deleting a group removes those rows too. Entities with no primary key get
 * one from CommonUtils.getUniqueID.
 */
package com.easemob.businesslink.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.businesslink.db.BusinessLinkDBOpenHelper;
import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.entity.ContactByGroupEntity;
import com.easemob.businesslink.entity.ContactGroupEntity;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUserManager;

import java.util.ArrayList;
import java.util.List;

public class BussinessLinekManager {
	
	//分组
	public static boolean saveGroup(Context context,ContactGroupEntity entity){
		boolean result = true;
		ContentValues cvs = new ContentValues();
		//生成主键
		if (null == entity.groupId) {
			// The generated ID is written back into the entity, so a later updateGroup or
			// deleteGroup with the same entity targets this row.
			entity.groupId = CommonUtils.getUniqueID();
		}
		cvs.put("ID",entity.groupId);
		cvs.put("GROUP_NAME",entity.groupName);
		cvs.put("CREATE_TIME",entity.createTime);
		// insertTable ignores conflicts, so a duplicate ID returns false here and the membership
		// rows are left untouched.
		result = insertTable(context,cvs,"CONTACT_GROUP");
		if(!result){
			return false;
		}else{
			//插入组所包含的联系人列表
			if(entity.contactList.size()>0){
				boolean saveResult = saveUsersByGroup(context,entity);
				if(!saveResult){
					result = false;
				}
			}
			
		}
		return result;
	}
	/**
	 * 获取分组列表
	 * @return
	 */
	public static List<ContactGroupEntity> getGroupList(Context context){
		List<ContactGroupEntity> mList = new ArrayList<ContactGroupEntity>();
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			if (db.isOpen()) {
				// Groups come back ordered by stored CREATE_TIME, highest value first.
				String strSql ="select * from CONTACT_GROUP order by CREATE_TIME desc";
				cursor = db.rawQuery(strSql, null);
				while(cursor.moveToNext()){
					ContactGroupEntity entity = new ContactGroupEntity();
					entity.groupId = cursor.getString(cursor.getColumnIndex("ID"));
					entity.groupName = cursor.getString(cursor.getColumnIndex("GROUP_NAME"));
					entity.createTime = cursor.getString(cursor.getColumnIndex("CREATE_TIME"));
					mList.add(entity);
				}
				// With a closed database the query is skipped and the empty list is returned. An
				// exception returns whatever rows were collected before it.
				return mList;
			}	
		} catch (Exception e) {
			SMTLog.e("getGroupList",e.getMessage());
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return mList;
	}
	
	/**
	 * 根据组名查询分组，不存在时返回null
	 * @param groupName
	 * @return
	 */
	public static ContactGroupEntity queryGroupIdByGroupName(Context context,String groupName){		
		ContactGroupEntity entity = null;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			if (db.isOpen()) {
				String strSql ="select * from CONTACT_GROUP where GROUP_NAME=?";
				cursor = db.rawQuery(strSql, new String[]{groupName});
				// Only the first matching row is used, because names are not checked for
				// uniqueness here.
				if(cursor.moveToNext()){
					entity = new ContactGroupEntity();
					entity.groupId = cursor.getString(cursor.getColumnIndex("ID"));
					entity.groupName = cursor.getString(cursor.getColumnIndex("GROUP_NAME"));
					entity.createTime = cursor.getString(cursor.getColumnIndex("CREATE_TIME"));
				}
				return entity;
			}	
		} catch (Exception e) {
			SMTLog.e("getGroupList",e.getMessage());
			// On error null is returned, the same as when no group matches.
			entity = null;
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return entity;	
	}
	
	/**
	 * 查询组名是否已经存在
	 * @param groupName
	 * @return
	 */
	public static boolean queryGropNameIsExist(Context context,String groupName){
		boolean result = false;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			if (db.isOpen()) {
				String strSql ="select * from CONTACT_GROUP where GROUP_NAME=?";
				cursor = db.rawQuery(strSql, new String[]{groupName});
				// Any count above zero means the name is already taken.
				int rowNum = cursor.getCount();
				if(rowNum > 0){
					result = true;
				}
			}	
		} catch (Exception e) {
			SMTLog.e("queryGropNameIsExist",e.getMessage());
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return result;
	}
	/**
	 * 更新分组名称
	 * @param context
	 * @param entity
	 * @return
	 */
	public static boolean updateGroup(Context context,ContactGroupEntity entity){
		ContentValues cvs = new ContentValues();
		// updateTable finds the row by the ID value in these values, so groupId must be set. All
		// three columns are overwritten, including CREATE_TIME.
		cvs.put("ID", entity.groupId);
		cvs.put("CREATE_TIME", entity.createTime);
		cvs.put("GROUP_NAME", entity.groupName);
		return updateTable(context,cvs,"CONTACT_GROUP");
	}
	
	
	/**
	 * 删除分组
	 * @param context
	 * @param groupId
	 * @return
	 */
	public static boolean deleteGroup(Context context,String groupId){
		boolean result = false;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		// This delete runs outside a transaction and its row count alone decides the result.
		// Membership rows are deleted next even when no group row matched.
		int deletedRows =  db.delete("CONTACT_GROUP", " id=? ", new String[]{groupId});
		//删除分组需要删除关联的用户
		deleteContactByGroupId(context,groupId);
		if(deletedRows > 0){
			result = true;
		}
		return result;
	}
	
	
	
	/**
	 *  保存组内联系人列表
	 * @param context
	 * @param entity
	 * @return
	 */
	public static boolean saveContactByGroup(Context context,ContactByGroupEntity entity){
		ContentValues cvs = new ContentValues();
		boolean result = false;
		//生成主键ID
		if (null == entity.ID) {
			// The generated ID is stored back into the entity.
			entity.ID = CommonUtils.getUniqueID();
		}
		cvs.put("ID",entity.ID);
		cvs.put("GROUP_ID",entity.groupId);
		cvs.put("USER_NAME",entity.userName);
		cvs.put("CREATE_TIME",entity.createTime);
		// No check is made here that GROUP_ID names an existing group.
		result = insertTable(context,cvs,"CONTACT_BY_GROUP");
		return result;
	}
	
	/**
	 * 保存分组下联系人列表
	 * @param context
	 * @param entity
	 * @return
	 */
	public static boolean saveUsersByGroup(Context context,ContactGroupEntity entity){
		boolean result = true;
		//把以前删除，再全部重新保存
		deleteContactByGroupId(context,entity.groupId);
		for(ContactByGroupEntity cbgEntity:entity.contactList){
			boolean saveResult = saveContactByGroup(context,cbgEntity);
			if(!saveResult){
				result = false;
				break;
			}
		}
		return result;
	}
	
	/**
	 * 删除分组下关联的所有用户
	 * @param context
	 * @param groupId
	 */
	public static void deleteContactByGroupId(Context context,String groupId){
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		// Removes every row for the group, and zero matches is not reported.
		db.delete("CONTACT_BY_GROUP", "GROUP_ID=? ", new String[]{groupId});
	}
	
	/**
	 * 根据组ID 查询组下所关联的用户
	 * @param context
	 * @param groupId
	 * @return
	 */
	public static ArrayList<ContactByGroupEntity> getUsersByGroupId(Context context,String groupId){
		ArrayList<ContactByGroupEntity> mList = new ArrayList<ContactByGroupEntity>();
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			if (db.isOpen()) {
				String strSql ="select * from CONTACT_BY_GROUP where GROUP_ID=?";
				cursor = db.rawQuery(strSql, new String[]{groupId});
				while(cursor.moveToNext()){
					ContactByGroupEntity entity = new ContactByGroupEntity();
					entity.ID = cursor.getString(cursor.getColumnIndex("ID"));
					entity.groupId = cursor.getString(cursor.getColumnIndex("GROUP_ID"));
					entity.userName = cursor.getString(cursor.getColumnIndex("USER_NAME"));
					entity.createTime = cursor.getString(cursor.getColumnIndex("CREATE_TIME"));
					//只保留本地用户列表中仍存在的联系人
					if (null != EMUserManager.getInstance().getUserByName(entity.userName)) {
						mList.add(entity);
					}
					
				}
				return mList;
			}	
		} catch (Exception e) {
			SMTLog.e("getGroupList",e.getMessage());
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return mList;
	}
	
	/**
	 * 更新呼叫记录
	 * @param entity
	 * @return
	 */
	 public static boolean updateCallRecode(Context context,CallRecordEntity entity){
	    ContentValues cvs = new ContentValues();
	    //生成主键
	    // A record without an ID has no row yet, so it is inserted instead of updated.
	    boolean isNew = null == entity.ID;
	    if (isNew) {
			entity.ID = CommonUtils.getUniqueID();
		}
	    cvs.put("ID",entity.ID);
	    cvs.put("ACTIVE",Boolean.valueOf(entity.ACTIVE));
	    cvs.put("CALL_TYPE",Integer.valueOf(entity.CALL_TYPE));
	    cvs.put("DURATION",entity.DURATION);
	    cvs.put("OTHER_PHONE",entity.OTHER_PHONE);
	    cvs.put("START_TIME",entity.START_TIME);
	    cvs.put("STOP_TIME",entity.STOP_TIME);
	    cvs.put("USER_ID",entity.USER_ID);
	    cvs.put("CALL_STATUS",Integer.valueOf(entity.CALL_STATUS));
	    cvs.put("OTHER_USER_NAME",entity.OTHER_USER_NAME);
	    // Example: an entity with a null ID gets a fresh ID and is inserted. Calling again with
	    // the same entity updates that row, because the ID is now set. A non-null ID with no
	    // matching row makes updateTable return false.
	    return isNew ? insertTable(context,cvs,"CALL_RECORD") : updateTable(context,cvs,"CALL_RECORD");
	}
	
	/**
	 * 在事务中插入一条记录
	 *
	 * @param context
	 * @param cvs
	 * @param tableName
	 * @return
	 */
	public static boolean insertTable(Context context,ContentValues cvs, String tableName) {
		boolean result = true;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		
		try {
			db.beginTransaction();
			// With CONFLICT_IGNORE a constraint clash returns -1 instead of throwing, and that
			// becomes false.
			long rowid = db.insertWithOnConflict(tableName, null, cvs, SQLiteDatabase.CONFLICT_IGNORE);
			if (rowid == -1) {
				result = false;
			}
			// The transaction is marked successful even when nothing was inserted, so
			// endTransaction commits. Only an exception skips this and rolls back.
			db.setTransactionSuccessful();
		} catch (Exception exception) {
			result = false;
			SMTLog.e("insertTable",exception.getMessage());
		} finally {
			db.endTransaction();
		}
		return result;
	}
	/**
	 * 通用更新方法，按ID更新
	 * @param context
	 * @param cvs
	 * @param tableName
	 * @return
	 */
	public static boolean updateTable(Context context,ContentValues cvs, String tableName) {
		boolean result = true;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		try {
			db.beginTransaction();
			
			// The WHERE clause uses the ID already in cvs, so the ID column is also set to its own
			// value. With CONFLICT_IGNORE a constraint clash skips the row and yields zero.
			long updatedRows = db.updateWithOnConflict(tableName, cvs, " ID=? ", new String[]{cvs.getAsString("ID")}, SQLiteDatabase.CONFLICT_IGNORE);
			// Zero means no row had this ID or the update was ignored.
			if (updatedRows == 0) {
				result = false;
			}
			db.setTransactionSuccessful();
		} catch (Exception exception) {
			result = false;
			SMTLog.e("insertTable",exception.getMessage());
		} finally {
			db.endTransaction();
		}
		return result;
	}
}
