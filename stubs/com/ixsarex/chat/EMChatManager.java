// Stand-in for the chat SDK's EMChatManager. login checks the account's credentials against the
// account server (stubserver.AccountServer) and joins the relay, the MQTT broker stubserver.Relay
// at the manifest's EASEMOB_CHAT_ADDRESS. On the relay:
// - "chat/<user>": what is sent to <user>, as JSON: a message {"msgId","from","to","time","type"
//   (EMMessage.Type name),"body":{...},"attributes":{...}}, its body a Base64 string of the
//   EncryptProvider's ciphertext of that object when "encrypted" is true; or a read ack
//   {"kind":"ack","from","msgId"}. Each login takes over the account's MQTT session "chat_<user>"
//   (clean session off), so what comes while the account is away waits in the relay.
// - "chat/<user>/session" (retained): the id of the account's newest login; a login seeing another
//   id tells its ConnectionListeners onDisConnected("conflict ...").
// Picture and voice files go encrypted through the account server's file store (<appkey>/chatfiles/).
// A received message is broadcast as <package>.chat.NEW_MESSAGE, a read ack as <package>.chat.ACK,
// each with the extras "from" and "msgid".
package com.ixsarex.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import com.easemob.user.EaseMobUser;
import com.easemob.user.UserUtil;
import com.ixsarex.EMCallBack;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubserver.Relay;

public class EMChatManager {
	private static final String TAG = "EMChatManager";
	private static final int NOTIFICATION_ID = 0x3c1;
	private static EMChatManager instance;
	private volatile boolean connected;
	String currentUser;
	Context context;
	EMChatOptions options = new EMChatOptions();
	EncryptProvider encryptProvider;
	private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final Map<String, EMConversation> conversations = new ConcurrentHashMap<String, EMConversation>();
	private volatile Link link;

	public static synchronized EMChatManager getInstance() {
		if (instance == null) instance = new EMChatManager();
		return instance;
	}

	public void login(String username, String password, EMCallBack callback) {
		try {
			JSONObject body = new JSONObject();
			body.put("grant_type", "password");
			body.put("username", username);
			body.put("password", password);
			HttpURLConnection c = open("token", "POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = c.getResponseCode();
			JSONObject reply = read(c);
			if (code != 200) {
				callback.onError(EMCallBack.ERROR_EXCEPTION, reply.optString("error_description", "HTTP " + code));
				return;
			}
			EMChatConfig.getInstance().AccessToken = reply.getString("access_token");
		} catch (Exception e) {
			callback.onError(EMCallBack.ERROR_EXCEPTION, e.toString());
			return;
		}
		logout();
		Link l = new Link(username);
		try {
			l.open();
			EMChatDB.getInstance().open(context, username);
		} catch (Exception e) {
			l.close();
			callback.onError(EMCallBack.ERROR_EXCEPTION, "chat login failed: " + e);
			return;
		}
		currentUser = username;
		link = l;
		connected = true;
		callback.onSuccess();
		l.ready.countDown();
		for (ConnectionListener listener : listeners) listener.onConnected();
	}

	public void logout() {
		Link l = link;
		link = null;
		connected = false;
		if (l != null) l.close();
		currentUser = null;
		conversations.clear();
		EMChatDB.getInstance().close();
		activityResumed();
	}

	public boolean isConnected() {
		return connected;
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public void setChatOptions(EMChatOptions options) {
		this.options = options;
	}

	public void setEncryptProvider(EncryptProvider provider) {
		encryptProvider = provider;
	}

	public void addConnectionListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	/** The conversation with username, loaded from EMChatDB; an empty one if there is none. */
	public synchronized EMConversation getConversation(String username) {
		EMConversation c = conversations.get(username);
		if (c == null) {
			c = new EMConversation(EMChatDB.getInstance().loadMessages(username));
			conversations.put(username, c);
		}
		return c;
	}

	public synchronized void deleteConversation(String username) {
		conversations.remove(username);
		EMChatDB.getInstance().deleteConversation(username);
	}

	public synchronized void deleteAllConversation() {
		conversations.clear();
		EMChatDB.getInstance().deleteAllConversations();
	}

	public void deleteMsgFromDb(EMMessage message) {
		EMChatDB.getInstance().deleteMessage(message.getMsgId());
	}

	/** The app is in front: the new-message notification goes. */
	public void activityResumed() {
		if (context != null) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Stores the message in its conversation and sends it on a worker thread: files go to the file
	 * store first; the status becomes SUCCESS or FAIL before the callback is told. A cmd message is
	 * only sent.
	 */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		message.direct = EMMessage.Direct.SEND;
		message.from = currentUser;
		message.status = EMMessage.Status.INPROGRESS;
		message.progress = 0;
		if (message.type != EMMessage.Type.CMD) {
			getConversation(message.to).addMessage(message);
			EMChatDB.getInstance().importMessage(message);
		}
		final Link l = link;
		if (l == null) {
			sent(message, callback, "not connected to the chat server");
			return;
		}
		Runnable send = new Runnable() {
			public void run() {
				try {
					boolean encrypt = options.useEncryption && encryptProvider != null && message.type != EMMessage.Type.CMD;
					if (message.body instanceof FileMessageBody) upload(message, encrypt, callback);
					JSONObject wire = message.toJson();
					wire.getJSONObject("body").remove("localUrl");
					if (encrypt) {
						byte[] cipher = encryptProvider.encrypt(wire.getJSONObject("body").toString().getBytes("UTF-8"), message.to);
						if (cipher == null) throw new Exception("can't encrypt for " + message.to);
						wire.put("body", Base64.encodeToString(cipher, Base64.NO_WRAP));
						wire.put("encrypted", true);
					}
					l.publish(message.to, wire, options.requireServerAck ? 1 : 0);
					sent(message, callback, null);
				} catch (Exception e) {
					sent(message, callback, e.toString());
				}
			}
		};
		try {
			l.sender.execute(send);
		} catch (Exception e) {
			sent(message, callback, "not connected to the chat server");
		}
	}

	private void sent(EMMessage message, EMCallBack callback, String error) {
		message.status = error == null ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
		message.progress = 100;
		if (message.type != EMMessage.Type.CMD) EMChatDB.getInstance().importMessage(message);
		if (error == null) {
			callback.onSuccess();
		} else {
			EMLog.e(TAG, "send " + message.msgId + " failed: " + error);
			callback.onError(EMCallBack.ERROR_SEND, error);
		}
	}

	/** Uploads the body's file, encrypted for the receiver, and notes its URL in the body. */
	private void upload(EMMessage message, boolean encrypt, EMCallBack callback) throws Exception {
		FileMessageBody f = (FileMessageBody) message.body;
		byte[] data = EMEncryptUtils.readAll(new FileInputStream(f.localUrl));
		if (encrypt) {
			data = encryptProvider.encrypt(data, message.to);
			if (data == null) throw new Exception("can't encrypt " + f.fileName + " for " + message.to);
		}
		HttpURLConnection c = open("chatfiles/", "POST");
		c.setDoOutput(true);
		c.setFixedLengthStreamingMode(data.length);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		OutputStream out = c.getOutputStream();
		for (int at = 0; at < data.length; at += 8192) {
			out.write(data, at, Math.min(8192, data.length - at));
			message.progress = (int) ((at + Math.min(8192, data.length - at)) * 99L / data.length);
			callback.onProgress(message.progress, null);
		}
		out.close();
		JSONObject reply = read(c);
		if (c.getResponseCode() != 200) throw new Exception("upload: " + reply.optString("error_description"));
		f.remoteUrl = c.getURL() + reply.getJSONArray("entities").getJSONObject(0).getString("uuid");
		if (f instanceof ImageMessageBody) ((ImageMessageBody) f).thumbnailUrl = f.remoteUrl;
	}

	/**
	 * Marks the received message read and tells its sender.
	 */
	public void ackMessageRead(String from, String msgId) throws EaseMobException {
		EMMessage m = getConversation(from).getMessage(msgId);
		if (m != null) {
			m.isAcked = true;
			EMChatDB.getInstance().importMessage(m);
		}
		final Link l = link;
		if (l == null) throw new EaseMobException("not connected to the chat server");
		try {
			final JSONObject ack = new JSONObject().put("kind", "ack").put("from", currentUser).put("msgId", msgId);
			final String to = from;
			l.sender.execute(new Runnable() {
				public void run() {
					try {
						l.publish(to, ack, 1);
					} catch (Exception e) {
						EMLog.e(TAG, "read ack to " + to + " failed: " + e);
					}
				}
			});
		} catch (Exception e) {
			throw new EaseMobException("can't send the read ack", e);
		}
	}

	/** What came on "chat/<me>", on the link's receiving thread. */
	private void receive(JSONObject j) throws Exception {
		String from = j.getString("from");
		if ("ack".equals(j.optString("kind"))) {
			EMMessage m = getConversation(from).getMessage(j.getString("msgId"));
			if (m != null) {
				m.isAcked = true;
				EMChatDB.getInstance().importMessage(m);
			}
			broadcast("ACK", from, j.getString("msgId"));
			return;
		}
		if (j.optBoolean("encrypted")) {
			byte[] plain = encryptProvider == null ? null : encryptProvider.decrypt(Base64.decode(j.getString("body"), Base64.NO_WRAP), from);
			if (plain == null) {
				EMLog.e(TAG, "can't decrypt message " + j.optString("msgId") + " from " + from + "; dropped");
				return;
			}
			j.put("body", new JSONObject(new String(plain, "UTF-8")));
		}
		EMMessage m = EMMessage.fromJson(j, EMMessage.Direct.RECEIVE);
		m.status = EMMessage.Status.SUCCESS;
		if (m.type == EMMessage.Type.CMD) {
			EMCmdManager.getInstance().processCmd(m);
			return;
		}
		EMConversation conversation = getConversation(from);
		if (conversation.getMessage(m.msgId) != null) return;
		if (m.body instanceof FileMessageBody) {
			m.status = EMMessage.Status.INPROGRESS;
			FileMessageBody f = (FileMessageBody) m.body;
			File dir = m.type == EMMessage.Type.IMAGE ? UserUtil.getImagePath() : m.type == EMMessage.Type.VOICE
					? UserUtil.getVoicePath() : m.type == EMMessage.Type.VIDEO ? UserUtil.getVideoPath() : UserUtil.getNetdiskDownloadDir();
			f.localUrl = new File(dir, f.remoteUrl.substring(f.remoteUrl.lastIndexOf('/') + 1)).getAbsolutePath();
		}
		conversation.addMessage(m);
		EMChatDB.getInstance().importMessage(m);
		broadcast("NEW_MESSAGE", from, m.msgId);
		notifyNewMessage(m);
		if (m.body instanceof FileMessageBody) download(m);
	}

	/**
	 * Fetches a received file and decrypts it: a picture's thumbnail as "th<name>" beside where the
	 * picture goes (ShowBigImage fetches the picture itself), another file at its localUrl.
	 */
	private void download(EMMessage m) {
		FileMessageBody f = (FileMessageBody) m.body;
		File target = new File(f.localUrl);
		if (m.type == EMMessage.Type.IMAGE) target = new File(target.getParentFile(), "th" + target.getName());
		String error = null;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(m.type == EMMessage.Type.IMAGE
					? ((ImageMessageBody) f).thumbnailUrl : f.remoteUrl).openConnection();
			c.setRequestProperty("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
			c.setRequestProperty("Accept", "application/octet-stream");
			if (f.secret != null) c.setRequestProperty("share-secret", f.secret);
			if (c.getResponseCode() != 200) throw new Exception(read(c).optString("error_description", "HTTP " + c.getResponseCode()));
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(target);
			out.write(EMEncryptUtils.readAll(c.getInputStream()));
			out.close();
			EMEncryptUtils.decryptFile(target.getPath(), m.from);
		} catch (Exception e) {
			error = e.toString();
			EMLog.e(TAG, "download of " + f.remoteUrl + " failed: " + e);
		}
		m.status = error == null ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
		m.progress = 100;
		EMChatDB.getInstance().importMessage(m);
		f.downloadEnded(error);
	}

	public String getNewMessageBroadcastAction() {
		return context.getPackageName() + ".chat.NEW_MESSAGE";
	}

	public String getAckMessageBroadcastAction() {
		return context.getPackageName() + ".chat.ACK";
	}

	private void broadcast(String what, String from, String msgId) {
		context.sendBroadcast(new Intent(context.getPackageName() + ".chat." + what).putExtra("from", from)
				.putExtra("msgid", msgId));
	}

	private void notifyNewMessage(EMMessage m) {
		if (!options.showNotificationOnBackground) return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel("chat", "聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(context, "chat");
		} else {
			b = new Notification.Builder(context);
		}
		int icon = context.getApplicationInfo().icon;
		b.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat).setContentTitle(m.from)
				.setContentText("收到一条新消息").setAutoCancel(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) b.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		nm.notify(NOTIFICATION_ID, b.build());
	}

	/** The login ended by itself: another login of the account, or the relay went away. */
	private void ended(Link l, String why) {
		synchronized (this) {
			if (link != l) return;
			link = null;
			connected = false;
		}
		l.close();
		for (ConnectionListener listener : listeners) listener.onDisConnected(why);
	}

	private static String relayUrl() {
		String address = EaseMobUser.HOST;
		if (address == null) throw new IllegalStateException("EASEMOB_CHAT_ADDRESS is not set");
		return address.contains("://") ? address : "tcp://" + address;
	}

	/** One login's link to the relay. */
	private class Link implements MqttCallback {
		final String user;
		final String session = UUID.randomUUID().toString();
		final CountDownLatch ready = new CountDownLatch(1);
		final ExecutorService sender = Executors.newSingleThreadExecutor();
		final ExecutorService receiver = Executors.newSingleThreadExecutor();
		MqttClient client;
		volatile boolean opened;

		Link(String user) {
			this.user = user;
		}

		void open() throws Exception {
			MqttClient notice = new MqttClient(relayUrl(), "chat_" + user + "_" + session, new MemoryPersistence());
			notice.connect();
			notice.publish("chat/" + user + "/session", session.getBytes("UTF-8"), 1, true);
			notice.disconnect();
			notice.close();
			client = new MqttClient(relayUrl(), "chat_" + user, new MemoryPersistence());
			client.setCallback(this);
			MqttConnectOptions o = new MqttConnectOptions();
			o.setCleanSession(false);
			Relay.join(client, o, "chat/" + user, "chat/" + user + "/session");
			opened = true;
		}

		void publish(String to, JSONObject json, int qos) throws Exception {
			client.publish("chat/" + to, json.toString().getBytes("UTF-8"), qos, false);
		}

		void close() {
			sender.shutdownNow();
			receiver.shutdownNow();
			try {
				if (client != null && client.isConnected()) client.disconnect();
			} catch (Exception e) {
			}
			try {
				if (client != null) client.close();
			} catch (Exception e) {
			}
		}

		public void messageArrived(String topic, MqttMessage message) throws Exception {
			final String text = new String(message.getPayload(), "UTF-8");
			if (topic.endsWith("/session")) {
				if (!text.equals(session)) {
					new Thread(new Runnable() {
						public void run() {
							ended(Link.this, "conflict: " + user + " logged in elsewhere");
						}
					}).start();
				}
				return;
			}
			receiver.execute(new Runnable() {
				public void run() {
					try {
						ready.await();
						if (link == Link.this) receive(new JSONObject(text));
					} catch (Exception e) {
						EMLog.e(TAG, "bad message on the relay: " + e);
					}
				}
			});
		}

		/** The relay closes this link when the account's session is taken over: then it's a conflict. */
		public void connectionLost(final Throwable cause) {
			if (!opened) return; // open() connects again
			new Thread(new Runnable() {
				public void run() {
					String newest = newestSession();
					ended(Link.this, newest != null && !newest.equals(session) ? "conflict: " + user
							+ " logged in elsewhere" : "connection lost: " + cause);
				}
			}).start();
		}

		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		/** The retained id of the account's newest login, or null if the relay can't be asked. */
		private String newestSession() {
			final String[] got = new String[1];
			final CountDownLatch arrived = new CountDownLatch(1);
			try {
				MqttClient probe = new MqttClient(relayUrl(), "chat_" + user + "_" + UUID.randomUUID(), new MemoryPersistence());
				probe.setCallback(new MqttCallback() {
					public void messageArrived(String topic, MqttMessage message) throws Exception {
						got[0] = new String(message.getPayload(), "UTF-8");
						arrived.countDown();
					}

					public void connectionLost(Throwable cause) {
					}

					public void deliveryComplete(IMqttDeliveryToken token) {
					}
				});
				Relay.join(probe, new MqttConnectOptions(), "chat/" + user + "/session");
				arrived.await(2, TimeUnit.SECONDS);
				probe.disconnect();
				probe.close();
			} catch (Exception e) {
				if (EMChat.getInstance().debugMode) EMLog.d(TAG, "relay not reachable: " + e);
			}
			return got[0];
		}
	}

	static HttpURLConnection open(String path, String method) throws Exception {
		String appkey = EMChatConfig.getInstance().APPKEY;
		HttpURLConnection c = (HttpURLConnection) new URL(EaseMobUser.EASEMOB_API_URL + "/"
				+ appkey.replaceFirst("#", "/") + "/" + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(20000);
		c.setReadTimeout(30000);
		if (EMChatConfig.getInstance().AccessToken != null) {
			c.setRequestProperty("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
		}
		return c;
	}

	static JSONObject read(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		String s = in == null ? "" : new String(EMEncryptUtils.readAll(in), "UTF-8").trim();
		return s.startsWith("{") ? new JSONObject(s) : new JSONObject();
	}
}
