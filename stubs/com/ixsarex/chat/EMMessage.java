// Stand-in for the chat SDK's EMMessage: one chat message (type, direction, state, body and
// attributes). On the relay and in EMChatDB it travels as the JSON of toJson(); see EMChatManager.
package com.ixsarex.chat;

import com.ixsarex.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

public class EMMessage {
	/** MessageAdapter hands Type.X.ordinal() to the context menu, which compares it the same way. */
	public enum Type {
		TXT, IMAGE, LOCATION, VOICE, FILE, VIDEO, CMD
	}

	public enum Direct {
		SEND, RECEIVE
	}

	/** CREATE: not sent yet (MessageAdapter starts the send); INPROGRESS: sending or downloading. */
	public enum Status {
		SUCCESS, FAIL, INPROGRESS, CREATE
	}

	public enum ChatType {
		Chat
	}

	public Direct direct;
	public Status status = Status.CREATE;
	/** A sent message: the peer has read it; a received one: its read ack is sent. */
	public boolean isAcked;
	public int progress;
	Type type;
	MessageBody body;
	String msgId = UUID.randomUUID().toString();
	String from;
	String to;
	long msgTime = System.currentTimeMillis();
	JSONObject attributes = new JSONObject();

	EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND);
	}

	public static EMMessage createReceiveMessage(Type type) {
		EMMessage m = new EMMessage(type, Direct.RECEIVE);
		m.status = Status.SUCCESS;
		return m;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return ChatType.Chat;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	/** The other party of the conversation this message belongs to. */
	String getParticipant() {
		return direct == Direct.SEND ? to : from;
	}

	public void setAttribute(String name, int value) {
		try {
			attributes.put(name, value);
		} catch (Exception e) {
		}
	}

	public void setAttribute(String name, boolean value) {
		try {
			attributes.put(name, value);
		} catch (Exception e) {
		}
	}

	public void setAttribute(String name, String value) {
		try {
			attributes.put(name, value);
		} catch (Exception e) {
		}
	}

	public boolean getBooleanAttribute(String name) throws EaseMobException {
		Object v = attributes.opt(name);
		if (!(v instanceof Boolean)) throw new EaseMobException("attribute " + name + " not found");
		return (Boolean) v;
	}

	public boolean getBooleanAttribute(String name, boolean def) {
		return attributes.optBoolean(name, def);
	}

	public int getIntAttribute(String name, int def) {
		return attributes.optInt(name, def);
	}

	public String getStringAttribute(String name) throws EaseMobException {
		Object v = attributes.opt(name);
		if (!(v instanceof String)) throw new EaseMobException("attribute " + name + " not found");
		return (String) v;
	}

	/** The message as it goes on the relay (the body as a JSON object) and into EMChatDB. */
	JSONObject toJson() throws Exception {
		JSONObject b = new JSONObject();
		if (body instanceof TextMessageBody) {
			b.put("text", ((TextMessageBody) body).message);
		} else if (body instanceof LocationMessageBody) {
			LocationMessageBody l = (LocationMessageBody) body;
			b.put("address", l.address).put("latitude", l.latitude).put("longitude", l.longitude);
		} else if (body instanceof CmdMessageBody) {
			CmdMessageBody c = (CmdMessageBody) body;
			b.put("action", c.action);
			JSONArray params = new JSONArray();
			if (c.params != null) for (String p : c.params) params.put(p);
			b.put("params", params);
		} else if (body instanceof FileMessageBody) {
			FileMessageBody f = (FileMessageBody) body;
			b.put("fileName", f.fileName).put("localUrl", f.localUrl).put("remoteUrl", f.remoteUrl).put("secret", f.secret);
			if (f instanceof ImageMessageBody) b.put("thumbnailUrl", ((ImageMessageBody) f).thumbnailUrl);
			if (f instanceof VoiceMessageBody) b.put("length", ((VoiceMessageBody) f).length);
		}
		return new JSONObject().put("msgId", msgId).put("from", from).put("to", to).put("time", msgTime)
				.put("type", type.name()).put("body", b).put("attributes", attributes);
	}

	static EMMessage fromJson(JSONObject j, Direct direct) throws Exception {
		EMMessage m = new EMMessage(Type.valueOf(j.getString("type")), direct);
		m.msgId = j.getString("msgId");
		m.from = j.optString("from", null);
		m.to = j.optString("to", null);
		m.msgTime = j.optLong("time");
		JSONObject a = j.optJSONObject("attributes");
		if (a != null) m.attributes = a;
		JSONObject b = j.getJSONObject("body");
		switch (m.type) {
		case TXT:
			m.body = new TextMessageBody(b.optString("text"));
			break;
		case LOCATION:
			m.body = new LocationMessageBody(b.optString("address"), b.optDouble("latitude"), b.optDouble("longitude"));
			break;
		case CMD:
			JSONArray p = b.optJSONArray("params");
			String[] params = new String[p == null ? 0 : p.length()];
			for (int i = 0; i < params.length; i++) params[i] = p.getString(i);
			m.body = new CmdMessageBody(b.optString("action"), params);
			break;
		default:
			FileMessageBody f = m.type == Type.IMAGE ? new ImageMessageBody()
					: m.type == Type.VOICE ? new VoiceMessageBody() : new FileMessageBody();
			f.fileName = b.optString("fileName", null);
			f.localUrl = b.optString("localUrl", null);
			f.remoteUrl = b.optString("remoteUrl", null);
			f.secret = b.optString("secret", null);
			if (f instanceof ImageMessageBody) ((ImageMessageBody) f).thumbnailUrl = b.optString("thumbnailUrl", null);
			if (f instanceof VoiceMessageBody) ((VoiceMessageBody) f).length = b.optInt("length");
			m.body = f;
		}
		return m;
	}

	@Override
	public String toString() {
		return "msg{id:" + msgId + ", type:" + type + ", from:" + from + ", to:" + to + ", status:" + status
				+ ", body:" + body + "}";
	}
}
