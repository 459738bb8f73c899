/*
 * Drives ModifyResetPwdActivity, opened with flag 0, by typing digits one at a time into whichever
 * of six boxes has focus. Each test types two rounds. After the first round the heading changes to
 * setting_pwd_lock_again. A matching second round stores the password, turns the lock on and
 * finishes the screen, while a different one resets the heading and stores nothing.
 */
package com.easemob.businesslink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModifyResetPwdActivityTest {

	/**
	 * The boxes in screen order. type() searches them for the focused one.
	 */
	private static final int[] BOXES = { R.id.et_pwd11, R.id.et_pwd12, R.id.et_pwd13, R.id.et_pwd14,
			R.id.et_pwd15, R.id.et_pwd16 };

	private ModifyResetPwdActivity activity;

	@Before
	public void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyResetPwdActivity.class);
		// flag 0 here, unlike the 100 the lock screen sends when the password is being changed.
		intent.putExtra("flag", 0);
		activity = Robolectric.buildActivity(ModifyResetPwdActivity.class, intent).setup().get();
		// type() writes only into a focused box, so without this every digit would be dropped.
		activity.findViewById(R.id.et_pwd11).requestFocus();
	}

	/** Types each digit into the box that has the focus, as the keyboard does. */
	private void type(String digits) {
		// Focus is expected to move after each digit. If no box has focus the character is
		// skipped, and the break keeps one character from reaching two boxes.
		for (char c : digits.toCharArray()) {
			for (int id : BOXES) {
				EditText box = (EditText) activity.findViewById(id);
				if (box.isFocused()) {
					box.setText(String.valueOf(c));
					break;
				}
			}
		}
	}

	private PreferenceUtils prefs() {
		return PreferenceUtils.getInstance(activity);
	}

	@Test
	public void sixDigitsTypedTwiceAreStoredAndTheLockIsOn() {
		type("123456");
		assertEquals(activity.getString(R.string.setting_pwd_lock_again),
				((TextView) activity.findViewById(R.id.tv_setting_pwd_lock)).getText().toString());
		type("123456");
		assertEquals("123456", prefs().getSavePwd());
		assertTrue(prefs().getPwdLock());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSecondEntryThatDiffersIsRefusedAndAskedAgain() {
		type("123456");
		type("654321");
		assertFalse(activity.isFinishing());
		assertFalse(prefs().getPwdLock());
		assertEquals(activity.getString(R.string.setting_pwd_lock),
				((TextView) activity.findViewById(R.id.tv_setting_pwd_lock)).getText().toString());
		// After a refusal a fresh pair of rounds is accepted.
		type("111111");
		type("111111");
		assertEquals("111111", prefs().getSavePwd());
		assertTrue(activity.isFinishing());
	}
}
