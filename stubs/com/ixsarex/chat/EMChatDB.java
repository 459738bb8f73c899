// Stand-in for the chat SDK's EMChatDB: the logged-in account's messages in SQLite
// (<user>_chat.db), one row per message with its JSON (EMMessage.toJson) and state.
package com.ixsarex.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsarex.util.EMLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EMChatDB {
	private static EMChatDB instance;
	private SQLiteDatabase db;

	public static synchronized EMChatDB getInstance() {
		if (instance == null) instance = new EMChatDB();
		return instance;
	}

	synchronized void open(Context context, String user) {
		close();
		db = new SQLiteOpenHelper(context, user + "_chat.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE message (msgid TEXT PRIMARY KEY, participant TEXT NOT NULL, msgtime INTEGER,"
						+ " direct INTEGER, status INTEGER, isacked INTEGER, json TEXT NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	synchronized void close() {
		if (db != null) db.close();
		db = null;
	}

	public synchronized List<String> findAllParticipantsWithMsg() {
		List<String> names = new ArrayList<String>();
		if (db == null) return names;
		Cursor c = db.rawQuery("SELECT DISTINCT participant FROM message", null);
		while (c.moveToNext()) names.add(c.getString(0));
		c.close();
		return names;
	}

	public synchronized void deleteMessage(String msgId) {
		if (db != null) db.delete("message", "msgid = ?", new String[] { msgId });
	}

	/** Stores the message, or its new state when it is stored already. */
	public synchronized void importMessage(EMMessage m) {
		if (db == null) return;
		ContentValues v = new ContentValues();
		v.put("msgid", m.msgId);
		v.put("participant", m.getParticipant());
		v.put("msgtime", m.msgTime);
		v.put("direct", m.direct.ordinal());
		v.put("status", m.status.ordinal());
		v.put("isacked", m.isAcked ? 1 : 0);
		try {
			v.put("json", m.toJson().toString());
		} catch (Exception e) {
			EMLog.e("EMChatDB", "can't store " + m + ": " + e);
			return;
		}
		db.insertWithOnConflict("message", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	synchronized List<EMMessage> loadMessages(String participant) {
		List<EMMessage> list = new ArrayList<EMMessage>();
		if (db == null) return list;
		Cursor c = db.query("message", new String[] { "json", "direct", "status", "isacked" }, "participant = ?",
				new String[] { participant }, null, null, "msgtime, rowid");
		while (c.moveToNext()) {
			try {
				EMMessage m = EMMessage.fromJson(new JSONObject(c.getString(0)), EMMessage.Direct.values()[c.getInt(1)]);
				m.status = EMMessage.Status.values()[c.getInt(2)];
				// a send or download that the end of the process cut off
				if (m.status == EMMessage.Status.INPROGRESS) m.status = EMMessage.Status.FAIL;
				m.isAcked = c.getInt(3) != 0;
				list.add(m);
			} catch (Exception e) {
				EMLog.e("EMChatDB", "bad message row: " + e);
			}
		}
		c.close();
		return list;
	}

	synchronized void deleteConversation(String participant) {
		if (db != null) db.delete("message", "participant = ?", new String[] { participant });
	}

	synchronized void deleteAllConversations() {
		if (db != null) db.delete("message", null, null);
	}
}
