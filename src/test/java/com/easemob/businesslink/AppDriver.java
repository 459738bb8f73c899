package com.easemob.businesslink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.Callable;

import stubserver.Servers;

/**
 * Drives the app as a user would, under Robolectric: the replacement servers on loopback, screens
 * opened from the intents the app itself starts, taps and typing on their views.
 */
public class AppDriver {
	public Servers servers;
	private File dir;
	public Activity current;
	/** Prints each screen that opens, and what it shows. */
	public boolean verbose;

	public void startServers() throws Exception {
		dir = Files.createTempDirectory("servers").toFile();
		servers = Servers.start(dir);
	}

	public void stopServers() {
		servers.stop();
		try {
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (Exception e) {
		}
	}

	/** Opens an activity of the app and makes it the current screen. */
	public <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type)
				: Robolectric.buildActivity(type, intent);
		current = controller.setup().get();
		show();
		return type.cast(current);
	}

	/** Opens the screen the app started last, or returns null when it started none. */
	public Activity follow() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return open(type, next);
	}

	/** Runs the main looper for the given time, as the app's delayed tasks would run. */
	public void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the app's worker threads and the main looper run until the condition holds. */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public void type(int id, String text) {
		((EditText) current.findViewById(id)).setText(text);
	}

	public void tap(int id) {
		current.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String text(int id) {
		return ((TextView) current.findViewById(id)).getText().toString();
	}

	public void show() {
		if (verbose) {
			System.out.println("==> " + screen());
		}
	}

	/** The texts a person sees on the current screen, in layout order. */
	public String screen() {
		StringBuilder sb = new StringBuilder(current.getClass().getSimpleName()).append(":");
		collect(current.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" [").append(((TextView) v).getText()).append("]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
