/*
 * Exercises EMUserManager against the local account server that AccountTestSupport starts before
 * and stops after every test, so each test gets a fresh server data folder. The tests cover what
 * login keeps locally, how failures come back as exception types through the callback, whether a
 * profile update reaches the server and returns on the next login, and whether logout still works
 * on a manager recreated with no login done in it.
 */
package com.easemob.user;

import static com.easemob.user.AccountTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.user.callbacks.UpdateAccountCallBack;
import com.ixsarex.exceptions.EMAuthenticationException;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EaseMobException;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EMUserManagerTest {
	private final EMUserManager manager = EMUserManager.getInstance();

	@Before
	public void startServer() throws Exception {
		AccountTestSupport.start();
	}

	@After
	public void stopServer() {
		AccountTestSupport.stop();
	}

	@Test
	public void loginStoresTheUserAndContactsLocally() throws Exception {
		EMUser me = (EMUser) login("13800000001", "123456");
		assertEquals("张三", me.getNick());
		assertEquals("13800000001", manager.getCurrentUserName());
		assertNotNull(manager.getUserByName("13800000001"));

		// The contact list screen fetches contacts by number and stores them this way.
		String reply = ApacheHttpClient.httpPost(CommonUtils.getRestBaseUrl(RuntimeEnvironment.getApplication()) + "queryUsers",
				"{\"smtUsers\":\"13800000002\"}", null);
		// The reply is a JSON array with one object per requested number, and only the first one
		// is read.
		JSONObject json = new JSONArray(reply).getJSONObject(0);
		EMUser contact = new EMUser(json.getString("username"));
		contact.setNick(json.getString("nick"));
		// generateEid builds the eid from the app key string and the username.
		contact.setEid(EMUserManager.generateEid("org#app", contact.getUsername()));
		contact.setProperty("pinCode", json.getString("pinCode"));
		manager.updateLocalUser(contact);

		// Logging out and back in checks that the contact outlived the session in local storage:
		// the manager must then list the own user plus the one contact, two in all.
		manager.logout();
		login("13800000001", "123456");
		assertEquals(2, manager.getAllUsers().size());
		assertEquals("李四", manager.getUserByName("13800000002").getNick());
		assertEquals("13800000002", manager.getUserByName("13800000002").getProperties().get("pinCode"));
	}

	@Test
	public void loginFailures() throws Exception {
		assertTrue(login("13800000001", "wrong") instanceof EMAuthenticationException);
		// With the server gone, the same correct credentials must fail with a network exception,
		// which tells this case apart from the authentication failure above.
		AccountTestSupport.server.stop();
		assertTrue(login("13800000001", "123456") instanceof EMNetworkUnconnectedException);
	}

	@Test
	public void updatedProfileComesBackOnNextLogin() throws Exception {
		EMUser me = (EMUser) login("13800000001", "123456");
		me.setSignature("新签名");
		final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
		// The array names signature as the field to update, and the callback hands back the
		// updated user or the exception.
		manager.updateRemoteUser(me, new String[] { "signature" }, new UpdateAccountCallBack() {
			public void onSuccess(EMUser user) {
				result.add(user);
			}

			public void onFailure(EaseMobException e) {
				result.add(e);
			}
		});
		// poll gives null on a timeout; the cast still passes but getSignature then throws, so a
		// missing callback fails the test.
		assertEquals("新签名", ((EMUser) result.poll(30, TimeUnit.SECONDS)).getSignature());
		// One attribute alone, as the device report sends it: the caller hears of the success too.
		manager.updateRemotetUserAttr("13800000001", "signature", "又一个签名", new UpdateAccountCallBack() {
			public void onSuccess(EMUser user) {
				result.add(user);
			}

			public void onFailure(EaseMobException e) {
				result.add(e);
			}
		});
		assertEquals("又一个签名", ((EMUser) result.poll(30, TimeUnit.SECONDS)).getSignature());

		manager.logout();
		// After a new login only the later of the two values may come back.
		assertEquals("又一个签名", ((EMUser) login("13800000001", "123456")).getSignature());
	}

	@Test
	public void logoutAfterARestartEndsTheSession() throws Exception {
		login("13800000001", "123456");
		// Clearing the private static instance field imitates a process restart: the next
		// getInstance builds a new manager with no login done in it, so its context has to be set
		// by hand before logout.
		Field instance = EMUserManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		EMUserManager restarted = EMUserManager.getInstance();
		restarted.setApplicationContext(RuntimeEnvironment.getApplication());
		restarted.logout();
		// With true as the default, the assertion passes only if logout actually stored false
		// under the key; a missing key fails it as well.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean(EaseMobUserConfig.getInstance().APPKEY + "loggedin", true));
	}
}
