/*
 * Exercises the three password screens through AppDriver, which opens an activity, keeps it as
 * app.current and types into or taps its views. The first test covers PassCodeFirstSetActivity
 * writing into DefaultAppLock. The second covers SlotCardOrPwdActivity saving the six-digit
 * password into PreferenceUtils, and the third covers LockThePwdActivity checking it. Each outcome
 * is read from the view tree, the latest toast, the stored preferences and the next activity the
 * application was asked to start.
 */
package com.easemob.businesslink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.businesslink.AppDriver;
import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;
import com.easemob.businesslink.Singletons;
import com.easemob.businesslink.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app-lock password's first setting and the six-digit lock chain, each screen opened from its intent. */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
	/**
	 * JUnit builds a fresh test instance for every test method, so each test gets its own driver
	 * and no screen left over from another test.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		// Each screen picks its first panel by whether a password is already stored, so every test
		// starts only after this reset.
		Singletons.reset();
	}

	/**
	 * Uses the application context rather than an activity, so the third test can seed the
	 * preferences before any screen exists.
	 */
	private PreferenceUtils prefs() {
		return PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * isShown is true only when the view and all its ancestors are visible, so it tells which
	 * panel of app.current is on screen.
	 */
	private boolean shown(int id) {
		return app.current.findViewById(id).isShown();
	}

	/**
	 * Pops the next recorded start intent, so each call consumes one start. If nothing was
	 * started, the intent is null and the call throws.
	 */
	private void assertStarted(Class<?> type) {
		assertEquals(type.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstPasswordIsTypedTwiceIntoTheAppLockOrSkipped() {
		app.open(PassCodeFirstSetActivity.class, null);
		DefaultAppLock lock = DefaultAppLock.getInstance(RuntimeEnvironment.getApplication());
		// An empty field is answered with a toast rather than a field error.
		app.tap(R.id.button1);
		assertEquals(app.current.getString(R.string.please_input_pwd), ShadowToast.getTextOfLatestToast());
		// Five digits are refused with an error set on the field itself.
		app.type(R.id.edittext1, "12345");
		app.tap(R.id.button1);
		assertEquals(app.current.getString(R.string.please_mode_pwd), ((EditText) app.current.findViewById(R.id.edittext1)).getError().toString());
		app.type(R.id.edittext1, "123456");
		app.tap(R.id.button1);
		// Six digits move focus to the confirm box, and nothing is locked yet.
		assertTrue(app.current.findViewById(R.id.edittext2).isFocused() && !lock.isPasswordLocked());
		app.type(R.id.edittext2, "654321");
		app.tap(R.id.button1);
		assertEquals(app.current.getString(R.string.tip_twice_pwd_disagree), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isPasswordLocked() || app.current.isFinishing());
		app.type(R.id.edittext1, "123456");
		app.type(R.id.edittext2, "123456");
		app.tap(R.id.button1);
		// Matching entries store the password in DefaultAppLock, finish the screen and go on to
		// MainActivity.
		assertTrue(lock.verifyPassword("123456") && app.current.isFinishing());
		assertStarted(MainActivity.class);

		app.open(PassCodeFirstSetActivity.class, null);
		// Skipping also finishes and starts MainActivity, with no password typed.
		app.tap(R.id.button2);
		assertTrue(app.current.isFinishing());
		assertStarted(MainActivity.class);
	}

	@Test
	public void firstStartSetsTheSixDigitLockAndTheNextAsksForIt() {
		SlotCardOrPwdActivity first = app.open(SlotCardOrPwdActivity.class, null);
		// With nothing stored, the setting panel shows and the slot-card panel is hidden.
		assertTrue(shown(R.id.ll_setting_pwd) && !shown(R.id.ll_slot_card));
		app.type(R.id.et_pwd, "123456");
		app.type(R.id.et_confirm_pwd, "654321");
		// confirm is called directly with a null View instead of through a button tap.
		first.confirm(null);
		// A mismatched confirmation neither turns the lock on nor closes the screen.
		assertFalse(prefs().getPwdLock() || first.isFinishing());
		app.type(R.id.et_confirm_pwd, "123456");
		first.confirm(null);
		assertEquals("123456", prefs().getSavePwd());
		assertTrue(prefs().getPwdLock() && first.isFinishing());
		assertStarted(MainActivity.class);

		// Once a password is stored, the same screen finishes at once and hands over to
		// LockThePwdActivity.
		app.open(SlotCardOrPwdActivity.class, null);
		assertTrue(app.current.isFinishing());
		assertStarted(LockThePwdActivity.class);
	}

	/**
	 * Fills the six single-digit boxes in order, then taps next. digits needs at least six
	 * characters, or substring throws.
	 */
	private void enter(String digits) {
		int[] boxes = { R.id.et_pwd1, R.id.et_pwd2, R.id.et_pwd3, R.id.et_pwd4, R.id.et_pwd5, R.id.et_pwd6 };
		for (int i = 0; i < 6; i++) {
			app.type(boxes[i], digits.substring(i, i + 1));
		}
		app.tap(R.id.btn_next);
	}

	@Test
	public void sixDigitLockOpensOnTheSavedPasswordAndIsClosedOrChanged() {
		// Seeds the state the second test leaves behind: a saved password with the lock on.
		prefs().setSavePwd("123456");
		prefs().setPwdLock(true);
		app.open(LockThePwdActivity.class, null);
		assertTrue(shown(R.id.ll_input_pwd) && !shown(R.id.ll_management_pwd_lock));
		// A wrong entry gets a literal toast and keeps the screen open.
		enter("111111");
		assertEquals("password error!", ShadowToast.getTextOfLatestToast());
		assertFalse(app.current.isFinishing());
		enter("123456");
		assertTrue(app.current.isFinishing());
		assertStarted(MainActivity.class);

		// from the settings, the right password leads to the lock's management
		Message fromSettings = new Message();
		// The message goes to the static handler and the main looper is idled, so it is handled
		// before the next open.
		fromSettings.arg1 = 2;
		LockThePwdActivity.handler.sendMessage(fromSettings);
		shadowOf(Looper.getMainLooper()).idle();
		app.open(LockThePwdActivity.class, null);
		// While the lock is on, the status row offers close_pwd.
		assertEquals(app.current.getString(R.string.close_pwd), ((TextView) app.current.findViewById(R.id.tv_pwd_status)).getText().toString());
		enter("123456");
		assertTrue(shown(R.id.ll_management_pwd_lock) && !app.current.isFinishing());
		app.tap(R.id.rl_modify_pwd);
		assertTrue(shown(R.id.ll_slot_card));
		app.tap(R.id.iv_slot_card);
		Intent modify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// getIntExtra falls back to 0, so this also proves the flag extra is set at all.
		assertEquals(100, modify.getIntExtra("flag", 0));

		app.open(LockThePwdActivity.class, null);
		enter("123456");
		app.tap(R.id.rl_close_pwd);
		app.tap(R.id.iv_slot_card);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Cancel in the confirm dialog dismisses it and leaves the lock on. The second try with ok
		// turns the lock off and finishes the screen.
		confirm.findViewById(R.id.btn_lock_pwd_cancle).performClick();
		assertTrue(prefs().getPwdLock() && !confirm.isShowing());
		app.tap(R.id.rl_close_pwd);
		app.tap(R.id.iv_slot_card);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_lock_pwd_ok).performClick();
		assertFalse(prefs().getPwdLock());
		assertTrue(app.current.isFinishing());
	}
}
