/*
 * Plays a user through the app under Robolectric. start resets the singletons and brings up
 * stubserver.Servers in a temp directory, and stop tears the app and the servers down. open and
 * follow build screens from intents and set current, which type, tap, text and screen then act on.
 * tap and waitFor run the main looper so posted work happens. throughGuide, activate and login
 * build on one another, each running the one before, so a test calls only the furthest step it
 * needs.
 */
package com.easemob.businesslink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.businesslink.activity.ActivationActivity;
import com.easemob.businesslink.db.BusinessLinkDBOpenHelper;
import com.easemob.businesslink.activity.GuideActivity;
import com.easemob.businesslink.activity.LoginActivity;
import com.easemob.businesslink.activity.MainActivity;
import com.easemob.businesslink.activity.Splash;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.hisun.phone.core.voice.CCPCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
	/** The example account of stubs/stubserver/users.json that the start uses. */
	public static final String PHONE = "13800000001";
	public static final String PASSWORD = "123456";
	/**
	 * Public so tests can read the servers' state, such as the code sent to a phone.
	 */
	public Servers servers;
	private File dir;
	/**
	 * The screen that type, tap, text and screen act on; open and follow replace it, and tests may
	 * also set it back directly.
	 */
	public Activity current;
	/** Prints each screen that opens, and what it shows. */
	public boolean verbose;

	/** A fresh app process with the replacement servers on loopback. */
	public void start() throws Exception {
		// Singletons are reset first so a previous run's app state is gone before the servers
		// start.
		Singletons.reset();
		// The servers keep their files in this temp directory, which stop deletes.
		dir = Files.createTempDirectory("servers").toFile();
		servers = Servers.start(dir);
	}

	public void stop() {
		BusinesslinkApplication.getInstance().logout();
		BusinessLinkDBOpenHelper.closeDB();
		// the process ends, and its VoIP device with it
		CCPCall.shutdown();
		servers.stop();
		try {
			// Paths are sorted in reverse so files and subdirectories go before the directory
			// holding them, since File.delete cannot remove a non-empty directory; any failure is
			// ignored.
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (Exception e) {
		}
	}

	/** Opens an activity of the app and makes it the current screen. */
	public <T extends Activity> T open(Class<T> type, Intent intent) {
		// A null intent makes Robolectric build the activity with its default intent.
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type)
				: Robolectric.buildActivity(type, intent);
		// setup runs create, start and resume, so the screen's views are ready before current is
		// set.
		current = controller.setup().get();
		show();
		return type.cast(current);
	}

	/** Opens the screen the app started last, or returns null when it started none. */
	public Activity follow() throws Exception {
		// getNextStartedActivity removes the intent it returns, so each started screen is followed
		// only once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		// The class comes from the intent's explicit component; an implicit intent has none and
		// fails here.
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
		// A 60 s deadline; a condition that is already true returns without sleeping or idling.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
			// After each 50 ms sleep the main looper runs what worker threads posted to it, which
			// the condition often depends on.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Sets the text without running the main looper, unlike tap.
	 */
	public void type(int id, String text) {
		((EditText) current.findViewById(id)).setText(text);
	}

	public void tap(int id) {
		current.findViewById(id).performClick();
		// Idling after the click runs whatever the click handler posted to the main thread.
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
		// Gives, for example, "LoginActivity: [text] [text]", one bracket per visible non-empty
		// TextView; buttons and EditTexts count too, being TextViews.
		StringBuilder sb = new StringBuilder(current.getClass().getSimpleName()).append(":");
		collect(current.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private void collect(View v, StringBuilder sb) {
		// A view that is not VISIBLE hides its whole subtree, so its children are not visited.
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

	/** A new install: the splash, then the guide, whose last page leads to activation. */
	public void throughGuide() throws Exception {
		open(Splash.class, null);
		// 3 s of looper time for the splash to start the next screen, which follow then opens.
		idle(3000);
		check(follow() instanceof GuideActivity);
		((ViewPager) current.findViewById(R.id.viewpager)).setCurrentItem(2);
		// setCurrentItem(2) above turns to the third page, where this start button sits.
		tap(R.id.iv_start_smt);
		check(follow() instanceof ActivationActivity);
	}

	/** Activation with the code the server sent, then the login screen. */
	public void activate() throws Exception {
		throughGuide();
		askCode();
		// The code is read from the account server's record of what it sent to PHONE.
		type(R.id.verification_code, servers.accounts.sentCode(PHONE));
		tap(R.id.btn_activation);
		// Activation counts as done once the app has stored its activation flag; waitFor keeps the
		// looper running until then.
		waitFor(() -> PreferenceUtils.getInstance(current).getIsActivation());
		check(follow() instanceof LoginActivity);
	}

	public void askCode() throws Exception {
		type(R.id.phone_number, PHONE);
		type(R.id.et_password, PASSWORD);
		((CheckBox) current.findViewById(R.id.cb_agree)).setChecked(true);
		tap(R.id.btn_get_code);
		// Success is seen only through the toast text, so this waits until it is the latest toast.
		waitFor(() -> current.getString(R.string.get_success_verify_code_tips).equals(ShadowToast.getTextOfLatestToast()));
	}

	public void login() throws Exception {
		activate();
		// The login screen has its own password field, so the password is typed again.
		type(R.id.et_password, PASSWORD);
		((LoginActivity) current).login(null);
		// peek leaves the intent in place for follow to take; waiting on it covers the time the
		// login request takes.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		check(follow() instanceof MainActivity);
	}


	/**
	 * Fails with the same message for any screen that was not reached.
	 */
	private static void check(boolean condition) {
		if (!condition) {
			throw new AssertionError("the app did not reach the expected screen");
		}
	}
}
