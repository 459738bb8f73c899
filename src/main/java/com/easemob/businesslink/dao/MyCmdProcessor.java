/*
 * Handles the "swipe" command message. When the sender is "admin" or "cloudcode", it logs the user
 * out, deletes that user's call-record database file and the smt/image folder on external storage,
 * then exits all activities. Messages from any other sender are only logged.
 */
package com.easemob.businesslink.dao;

import android.content.Context;
import android.os.Environment;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUserManager;
import com.ixsarex.chat.CmdMsgProcessor;
import com.ixsarex.chat.EMMessage;

import java.io.File;

public class MyCmdProcessor implements CmdMsgProcessor{


	 private static final String action="swipe";
	 private static final String TAG = "SWIPE";


	@Override
	public String getAction() {
		return action;
	}

	@Override
	public boolean processCmd(EMMessage message) {
		SMTLog.e(TAG, "SWIPE data on the phone...");
		try {
			//1.判断发送者是否是管理员或者是云平台
			if("admin".equals(message.getFrom()) || "cloudcode".equals(message.getFrom())){
                // Read before logout, so the file name is built from the user who was signed in;
                // it matches BusinessLinkDB.getDatabaseName, e.g. "alice" gives
                // "alice_BusinessLinkDB.db".
                String currentUsername = EMUserManager.getInstance().getCurrentUserName();
				//2.注销当前用户
				BusinesslinkApplication.getInstance().logout();
				//3.删除数据库
                Context ctx = BusinesslinkApplication.getInstance();
	    		ctx.deleteDatabase(currentUsername+"_BusinessLinkDB.db");
	    		SMTLog.e(TAG, "SWIPE _BusinessLinkDB database");
	    		//4.删除已传过来的图片
	    		File file = new File(Environment.getExternalStorageDirectory() + File.separator + "smt" + File.separator + "image" + File.separator);
	    		deleteDir(file);
	    		SMTLog.e(TAG, "SWIPE data finished");
	    		SMTLog.e(TAG, "删除联系人完成！");
	    		//5.退出应用
	    		BusinesslinkApplication.exitAllActivity(ctx);
			}else{
				SMTLog.d(TAG, "skip. only admin can requst swipe operation");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns true on every path, including skipped senders and caught exceptions.
		return true;
	}
	/**
	 * 删除文件或者目录
	 * @param file
	 */
	private void deleteDir(File file){
		try {
			if (file.exists()) {// 判断文件是否存在
				// 是否是文件夹
				if (file.isDirectory()) {
					// Each direct child gets a single delete call, and then the folder itself is
					// deleted.
					String[] children = file.list();
					for (int i = 0; i < children.length; i++) {
						File f = new File(file, children[i]);
						f.delete();
					}
					file.delete();// 文件夹下无文件了,就删除文件夹
					SMTLog.d(TAG, "deleted "+children.length+" files under:"+file.getAbsolutePath());
					return;
				}else{
					file.delete();// 删除文件
					return;
				} 
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
