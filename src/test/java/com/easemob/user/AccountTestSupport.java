/*
 * Keeps the servers and the data folder in static fields, so start, the login helper and stop
 * share one environment and must run in that order for each test. login blocks on a one-slot queue
 * until EMUserManager's callback fills it. stop logs out first, while the servers are still up,
 * and then deletes the folder with its deepest paths first.
 */
package com.easemob.user;

import com.easemob.user.callbacks.LoginCallBack;
import com.ixsarex.exceptions.EaseMobException;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stubserver.AccountServer;
import stubserver.Relay;

/**
 * For the tests: the account server on a fresh data folder and the relay (login joins it), the user
 * and chat SDKs started, login through EMUserManager.
 */
public class AccountTestSupport {
	public static AccountServer server;
	private static Relay relay;
	private static File dir;

	public static void start() throws Exception {
		// A new folder for each start, so no accounts or profiles carry over from an earlier test.
		dir = Files.createTempDirectory("accounts").toFile();
		server = AccountServer.start(dir, 18080);
		relay = Relay.start(Relay.PORT);
		com.ixsarex.chat.EMChat.getInstance().init(RuntimeEnvironment.getApplication());
		EaseMobUser.getInstance().init(RuntimeEnvironment.getApplication());
	}

	public static void stop() {
		EMUserManager.getInstance().logout();
		if (server != null) {
			server.stop();
		}
		server = null;
		if (relay != null) {
			relay.stop();
		}
		relay = null;
		try {
			// Reverse order lists children before their parents, because File.delete removes a
			// folder only when it is already empty.
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The profile handed to onSuccess, or the exception handed to onFailure. */
	public static Object login(String username, String password) throws Exception {
		final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
		EMUserManager.getInstance().login(username, password, new LoginCallBack() {
			public void onSuccess(Object profile) {
				result.add(profile);
			}

			public void onFailure(EaseMobException e) {
				result.add(e);
			}

			public void onProgress(String step) {
			}
		});
		// Waits at most 30 seconds and returns null if neither callback ran by then.
		return result.poll(30, TimeUnit.SECONDS);
	}
}
