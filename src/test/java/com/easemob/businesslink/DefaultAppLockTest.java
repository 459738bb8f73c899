/*
 * Checks DefaultAppLock on the application alone. A password turns the lock on, and only the same
 * password verifies. Forcing keeps it locked, and a null password turns it off.
 */
package com.easemob.businesslink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultAppLockTest {
	@Test
	public void setVerifyAndForceTheLock() {
		DefaultAppLock lock = new DefaultAppLock(RuntimeEnvironment.getApplication());
		assertFalse(lock.isPasswordLocked());
		lock.setPassword("123456");
		assertTrue(lock.isPasswordLocked());
		// the periodic check, with no task of the app in front, opens no lock screen
		((BusinesslinkApplication) RuntimeEnvironment.getApplication()).verify();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(lock.verifyPassword("123456"));
		assertFalse(lock.verifyPassword("654321"));
		// Forcing the lock leaves the password in place, so it still reports locked.
		lock.forcePasswordLock();
		assertTrue(lock.isPasswordLocked());
		lock.setPassword(null);
		assertFalse(lock.isPasswordLocked());
	}
}
