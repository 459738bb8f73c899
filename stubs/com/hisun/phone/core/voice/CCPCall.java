// Stands in for the outside VoIP SDK's entry point: init and createDevice report back on one
// worker thread, which also runs every listener callback of the Devices.
package com.hisun.phone.core.voice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class CCPCall {

	public interface InitListener {
		void onInitialized();

		void onError(Exception exception);
	}

	static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "voip-worker");
			t.setDaemon(true);
			return t;
		}
	});

	static Context context;
	private static final List<Device> devices = new ArrayList<Device>();

	public static void init(Context ctx, final InitListener listener) {
		context = ctx == null ? null : ctx.getApplicationContext();
		worker.execute(new Runnable() {
			public void run() {
				if (context == null) {
					listener.onError(new IllegalArgumentException("no context"));
				} else {
					listener.onInitialized();
				}
			}
		});
	}

	/** Keys read: ccp_key_ip, ccp_key_port (the relay) and ccp_key_sid (this Device's account). */
	public static Device createDevice(DeviceListener listener, Map<String, String> properties) {
		Device device = new Device(listener, properties.get("ccp_key_sid"));
		synchronized (devices) {
			devices.add(device);
		}
		device.connect(properties.get("ccp_key_ip"), properties.get("ccp_key_port"));
		return device;
	}

	public static void shutdown() {
		synchronized (devices) {
			for (Device d : devices) {
				d.release();
			}
			devices.clear();
		}
	}
}
