// Stand-in for the chat SDK's EMConversation: the messages exchanged with one account, loaded from
// EMChatDB. A received message counts as unread until its read ack is sent (isAcked).
package com.ixsarex.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMConversation {
	private final List<EMMessage> messages;

	EMConversation(List<EMMessage> messages) {
		this.messages = new CopyOnWriteArrayList<EMMessage>(messages);
	}

	/** The live list: removing from it removes from the conversation (not from EMChatDB). */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public EMMessage getMessage(int position) {
		try {
			return messages.get(position);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public EMMessage getMessage(String msgId) {
		for (EMMessage m : messages) {
			if (m.msgId.equals(msgId)) return m;
		}
		return null;
	}

	public int getMsgCount() {
		return messages.size();
	}

	public int getUnreadMsgCount() {
		int n = 0;
		for (EMMessage m : messages) {
			if (m.direct == EMMessage.Direct.RECEIVE && !m.isAcked) n++;
		}
		return n;
	}

	public EMMessage getLastMessage() {
		return getMessage(messages.size() - 1);
	}

	public void removeMessage(String msgId) {
		EMMessage m = getMessage(msgId);
		if (m != null) messages.remove(m);
		EMChatDB.getInstance().deleteMessage(msgId);
	}

	void addMessage(EMMessage m) {
		if (getMessage(m.msgId) == null) messages.add(m);
	}
}
