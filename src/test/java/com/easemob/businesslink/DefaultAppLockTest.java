package com.easemob.businesslink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		assertTrue(lock.verifyPassword("123456"));
		assertFalse(lock.verifyPassword("654321"));
		lock.forcePasswordLock();
		assertTrue(lock.isPasswordLocked());
		lock.setPassword(null);
		assertFalse(lock.isPasswordLocked());
	}
}
