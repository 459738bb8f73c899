/*
 * Seeds the chat database with synthetic text conversations for local tests. addConversations
 * calls addMsgs once per numbered user, which alternates sent and received messages and imports
 * each through the shared EMChatDB instance. Timestamps come from one static counter that starts
 * at the current clock and advances ten seconds per message, across all users and calls.
 */
package com.ixsarex.chat;

import com.ixsarex.util.EMLog;

/**
 * internal test cases for db
 * 
 */
class EMSDKLocalTest {
	/**
	 * Zero means no time handed out yet; it is never reset, so later batches continue the
	 * sequence.
	 */
	static long previousMsgTime = 0;

	public static void addMsgs(String username, int num) {
		EMLog.d("db", "start to add test message to:" + username + " msgs:" + num);
		long start = System.currentTimeMillis();
		EMMessage message = null;
		// Even indexes make sent messages, odd ones received; num 5 gives three sent, two
		// received.
		for (int i = 0; i < num; i++) {
			if (i % 2 == 0) {
				message = createSentTextMsg(username);
			} else {
				message = createReceivedTextMsg(username);
			}
			EMChatDB.getInstance().importMessage(message);
		}
		// Integer division logs whole seconds, so runs under one second show 0.
		EMLog.d("db", "finished add test data. time spend:" + (System.currentTimeMillis() - start) / 1000);
	}

	public static void addConversations(int conversations, int per) {
		EMLog.d("db", "[perf] start to add test conversations:" + conversations + " msg:" + per);
		long start = System.currentTimeMillis();
		// Users are numbered from 1, so 3 conversations gives user1, user2, user3.
		for (int i = 1; i <= conversations; i++) {
			String username = "user" + i;
			addMsgs(username, per);
		}
		EMLog.d("db", "[perf]finished add test conversatoins. time spend(s):" + ((System.currentTimeMillis() - start) / 1000));
	}

	private static EMMessage createSentTextMsg(String username) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		TextMessageBody body = new TextMessageBody("send text msg " + System.currentTimeMillis());
		message.addBody(body);
		message.setTo(username);

		message.setMsgTime(getNextMsgTime());
		return message;

	}

	private static EMMessage createReceivedTextMsg(String username) {
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		TextMessageBody body = new TextMessageBody("receive text msg " + System.currentTimeMillis());
		message.addBody(body);
		message.setFrom(username);
		message.setMsgTime(getNextMsgTime());
		return message;
	}

	/**
	 * First call returns the clock time T; later calls give T+10000, T+20000, and so on.
	 */
	private static long getNextMsgTime() {
		if (previousMsgTime == 0) {
			previousMsgTime = System.currentTimeMillis();
		} else {
			previousMsgTime = previousMsgTime + 1000 * 10;
		}
		return previousMsgTime;
	}
}
