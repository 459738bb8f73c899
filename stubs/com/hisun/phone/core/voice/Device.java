// Stands in for the outside VoIP SDK's Device: one VoIP account logged in to the VoIP server, here
// the MQTT relay (stubserver.Relay). Signals go as JSON to "voip/<account>/signal" of the other
// party, audio frames (8 kHz 16-bit mono from the microphone, 20 ms each) as raw bytes to
// "voip/<account>/media/<callid>". A second Device on the relay can play the other party.
package com.hisun.phone.core.voice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.hisun.phone.core.voice.DeviceListener.Reason;
import com.hisun.phone.core.voice.listener.OnVoIPListener;
import com.hisun.phone.core.voice.util.Log4Util;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Device implements MqttCallbackExtended {

	public enum Codec {
		Codec_iLBC, Codec_SILK8K, Codec_G729
	}

	public enum CallType {
		VOICE
	}

	private static final String TAG = "VoIPDevice";
	private static final int RATE = 8000;
	private static final int FRAME = 320; // 20 ms
	private static final long ALERT_TIMEOUT = 5000; // no ringing back: the callee is not online
	private static final long RING_TIMEOUT = 45000; // ringing with no answer: a missed call

	private static final int PROCEEDING = 1, ALERTING = 2, ANSWERED = 3, RELEASED = 4, FAILED = 5;

	private class Call {
		final String id;
		final String peer;
		final boolean outgoing;
		volatile boolean answered;
		volatile boolean ended;
		ScheduledFuture<?> timer;
		AudioTrack track;

		Call(String id, String peer, boolean outgoing) {
			this.id = id;
			this.peer = peer;
			this.outgoing = outgoing;
		}
	}

	private final DeviceListener deviceListener;
	private final String account;
	private final String session = UUID.randomUUID().toString();
	private volatile MqttClient client;
	private volatile boolean released;
	private volatile OnVoIPListener voipListener;
	private PendingIntent incomingIntent;
	private final EnumSet<Codec> codecs = EnumSet.allOf(Codec.class);
	private volatile boolean mute;
	private boolean speaker;
	private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	private final Map<String, OnVoIPListener.OnCallProcessDataListener> processors = new ConcurrentHashMap<String, OnVoIPListener.OnCallProcessDataListener>();

	Device(DeviceListener listener, String account) {
		this.deviceListener = listener;
		this.account = account;
	}

	void connect(final String ip, final String port) {
		CCPCall.worker.execute(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(account)) {
					deviceListener.onDisconnect(Reason.UNKNOWN);
					return;
				}
				try {
					MqttClient c = new MqttClient("tcp://" + ip + ":" + port, "voip-" + session, new MemoryPersistence());
					c.setCallback(Device.this);
					MqttConnectOptions options = new MqttConnectOptions();
					options.setAutomaticReconnect(true);
					client = c;
					c.connect(options);
				} catch (Exception e) {
					client = null;
					Log4Util.d(TAG, "connect " + ip + ":" + port + " failed: " + e);
					deviceListener.onDisconnect(Reason.INVALIDPROXY);
				}
			}
		});
	}

	public void setIncomingIntent(PendingIntent intent) {
		incomingIntent = intent;
	}

	public void setCodecEnabled(Codec codec, boolean enabled) {
		if (enabled) {
			codecs.add(codec);
		} else {
			codecs.remove(codec);
		}
	}

	public void setOnVoIPListener(OnVoIPListener listener) {
		voipListener = listener;
	}

	public String makeCall(CallType type, final String to) {
		final Call c = new Call(UUID.randomUUID().toString(), to, true);
		calls.put(c.id, c);
		CCPCall.worker.execute(new Runnable() {
			public void run() {
				if (!send(to, "invite", c.id, "from", account)) {
					calls.remove(c.id);
					fire(FAILED, c.id, Reason.NOTNETWORK);
					return;
				}
				fire(PROCEEDING, c.id, null);
				c.timer = schedule(c, Reason.NOTFOUND, ALERT_TIMEOUT);
			}
		});
		return c.id;
	}

	public void acceptCall(final String callId) {
		CCPCall.worker.execute(new Runnable() {
			public void run() {
				Call c = calls.get(callId);
				if (c == null || c.outgoing || c.answered) {
					return;
				}
				c.timer.cancel(false);
				c.answered = true;
				send(c.peer, "accept", c.id, null, null);
				fire(ANSWERED, c.id, null);
				startMedia(c);
			}
		});
	}

	/** The caller gets onMakeCallFailed with the Reason whose status is reason (else DECLINED). */
	public void rejectCall(final String callId, final int reason) {
		CCPCall.worker.execute(new Runnable() {
			public void run() {
				Call c = calls.remove(callId);
				if (c != null) {
					end(c);
					send(c.peer, "reject", c.id, "reason", reason);
				}
			}
		});
	}

	public void releaseCall(final String callId) {
		CCPCall.worker.execute(new Runnable() {
			public void run() {
				Call c = calls.remove(callId);
				if (c != null) {
					end(c);
					send(c.peer, "release", c.id, null, null);
					fire(RELEASED, c.id, null);
				}
			}
		});
	}

	public void setMute(boolean on) {
		mute = on;
	}

	public boolean getMuteStatus() {
		return mute;
	}

	public void enableLoudsSpeaker(boolean on) {
		speaker = on;
		if (CCPCall.context != null) {
			((AudioManager) CCPCall.context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
		}
	}

	public boolean getLoudsSpeakerStatus() {
		return speaker;
	}

	public void setProcessDataEnabled(String callId, boolean enable, OnVoIPListener.OnCallProcessDataListener listener) {
		if (enable && listener != null) {
			processors.put(callId, listener);
		} else {
			processors.remove(callId);
		}
	}

	/** Logs out: the other party of each call gets it released. */
	public void release() {
		released = true;
		CCPCall.worker.execute(new Runnable() {
			public void run() {
				for (Call c : calls.values()) {
					end(c);
					send(c.peer, "release", c.id, null, null);
				}
				calls.clear();
				disconnect();
			}
		});
	}

	// ---- relay ----

	public void connectComplete(final boolean reconnect, String serverURI) {
		CCPCall.worker.execute(new Runnable() {
			public void run() {
				try {
					client.subscribe("voip/" + account + "/#", 1);
				} catch (Exception e) {
					Log4Util.d(TAG, "subscribe failed: " + e);
					return;
				}
				if (!reconnect) {
					send(account, "login", null, "device", session);
				}
				deviceListener.onConnected();
			}
		});
	}

	public void connectionLost(Throwable cause) {
		if (released) {
			return;
		}
		CCPCall.worker.execute(new Runnable() {
			public void run() {
				for (Call c : calls.values()) {
					end(c);
				}
				calls.clear();
				deviceListener.onDisconnect(Reason.NOTNETWORK);
			}
		});
	}

	public void messageArrived(String topic, MqttMessage message) throws Exception {
		if (released) {
			return;
		}
		String[] parts = topic.split("/");
		if (parts.length == 4 && "media".equals(parts[2])) {
			play(parts[3], message.getPayload());
			return;
		}
		final JSONObject m = new JSONObject(new String(message.getPayload(), "UTF-8"));
		CCPCall.worker.execute(new Runnable() {
			public void run() {
				if (!released) {
					signal(m.optString("type"), m.optString("callid"), m);
				}
			}
		});
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	private void signal(String type, String id, JSONObject m) {
		if ("login".equals(type)) {
			if (!session.equals(m.optString("device"))) {
				// the same account logged in on another Device
				released = true;
				for (Call c : calls.values()) {
					end(c);
				}
				calls.clear();
				disconnect();
				deviceListener.onDisconnect(Reason.KICKEDOFF);
			}
			return;
		}
		if ("invite".equals(type)) {
			incoming(id, m.optString("from"));
			return;
		}
		Call c = calls.get(id);
		if (c == null) {
			return;
		}
		if ("ringing".equals(type) && c.outgoing) {
			c.timer.cancel(false);
			c.timer = schedule(c, Reason.CALLMISSED, RING_TIMEOUT);
			fire(ALERTING, id, null);
		} else if ("accept".equals(type) && c.outgoing) {
			c.timer.cancel(false);
			c.answered = true;
			fire(ANSWERED, id, null);
			startMedia(c);
		} else if ("reject".equals(type)) {
			calls.remove(id);
			end(c);
			fire(FAILED, id, Reason.fromStatus(m.optInt("reason")));
		} else if ("release".equals(type)) {
			calls.remove(id);
			end(c);
			fire(RELEASED, id, null);
		}
	}

	private void incoming(String id, String from) {
		if (!calls.isEmpty()) {
			send(from, "reject", id, "reason", Reason.BUSY.getStatus());
			return;
		}
		Call c = new Call(id, from, false);
		calls.put(id, c);
		c.timer = schedule(c, null, RING_TIMEOUT);
		send(from, "ringing", id, null, null);
		Intent fillIn = new Intent();
		fillIn.putExtra("com.ccp.phone.caller", from);
		fillIn.putExtra("com.ccp.phone.callid", id);
		try {
			incomingIntent.send(CCPCall.context, 0, fillIn);
		} catch (Exception e) {
			Log4Util.d(TAG, "incoming call " + id + " not shown: " + e);
		}
	}

	/** An unanswered call ends: the caller gets onMakeCallFailed(reason), the callee onCallReleased. */
	private ScheduledFuture<?> schedule(final Call c, final Reason reason, long delay) {
		return CCPCall.worker.schedule(new Runnable() {
			public void run() {
				if (c.answered || calls.remove(c.id) == null) {
					return;
				}
				end(c);
				send(c.peer, "release", c.id, null, null);
				if (c.outgoing) {
					fire(FAILED, c.id, reason);
				} else {
					fire(RELEASED, c.id, null);
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	private boolean send(String to, String type, String callid, String key, Object value) {
		try {
			JSONObject m = new JSONObject();
			m.put("type", type);
			m.put("callid", callid);
			if (key != null) {
				m.put(key, value);
			}
			client.publish("voip/" + to + "/signal", m.toString().getBytes("UTF-8"), 1, false);
			return true;
		} catch (Exception e) {
			Log4Util.d(TAG, "send " + type + " to " + to + " failed: " + e);
			return false;
		}
	}

	private void disconnect() {
		MqttClient c = client;
		client = null;
		if (c != null) {
			try {
				c.disconnect(0);
				c.close();
			} catch (Exception e) {
				Log4Util.d(TAG, "disconnect: " + e);
			}
		}
	}

	private void fire(int event, String id, Reason reason) {
		OnVoIPListener l = voipListener;
		if (l == null) {
			return;
		}
		switch (event) {
		case PROCEEDING:
			l.onCallProceeding(id);
			break;
		case ALERTING:
			l.onCallAlerting(id);
			break;
		case ANSWERED:
			l.onCallAnswered(id);
			break;
		case RELEASED:
			l.onCallReleased(id);
			break;
		case FAILED:
			l.onMakeCallFailed(id, reason);
			break;
		}
	}

	// ---- audio ----

	private byte[] process(String callId, byte[] frame, int direction) {
		OnVoIPListener.OnCallProcessDataListener l = processors.get(callId);
		return l == null ? frame : l.onCallProcessData(frame, direction);
	}

	private void startMedia(final Call c) {
		int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4);
		synchronized (c) {
			c.track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			c.track.play();
		}
		new Thread("voip-capture") {
			public void run() {
				capture(c);
			}
		}.start();
	}

	/** Sends the microphone's frames to the other party until the call ends; nothing while muted. */
	private void capture(Call c) {
		int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4);
		AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
			Log4Util.d(TAG, "no microphone for call " + c.id);
			rec.release();
			return;
		}
		rec.startRecording();
		byte[] frame = new byte[FRAME];
		long next = System.nanoTime();
		while (!c.ended) {
			int n = rec.read(frame, 0, FRAME);
			if (n > 0 && !mute) {
				byte[] data = process(c.id, Arrays.copyOf(frame, n), 1);
				MqttClient cl = client;
				if (data != null && cl != null) {
					try {
						cl.publish("voip/" + c.peer + "/media/" + c.id, data, 0, false);
					} catch (Exception e) {
						Log4Util.d(TAG, "frame not sent: " + e);
					}
				}
			}
			next += 20000000L;
			long wait = (next - System.nanoTime()) / 1000000L;
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		rec.stop();
		rec.release();
	}

	private void play(String callId, byte[] data) {
		Call c = calls.get(callId);
		if (c == null || !c.answered) {
			return;
		}
		byte[] pcm = process(callId, data, 0);
		if (pcm == null) {
			return;
		}
		synchronized (c) {
			if (!c.ended && c.track != null) {
				c.track.write(pcm, 0, pcm.length);
			}
		}
	}

	/** Stops a call's timer and audio; mute and speaker go back to off after the last call. */
	private void end(Call c) {
		if (c.timer != null) {
			c.timer.cancel(false);
		}
		processors.remove(c.id);
		synchronized (c) {
			c.ended = true;
			if (c.track != null) {
				c.track.release();
			}
		}
		if (calls.isEmpty()) {
			mute = false;
			if (speaker) {
				enableLoudsSpeaker(false);
			}
		}
	}
}
