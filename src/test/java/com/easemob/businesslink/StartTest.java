/*
 * Robolectric tests of the first and second start, driven through AppDriver. Each test starts the
 * driver in @Before and stops it in @After, so every test begins with no activation or login.
 * Tests move between screens with follow(), which yields the activity just started, or null when
 * none was. They check outcomes through preferences, toasts, files on disk and the user name and
 * password the application holds.
 */
package com.easemob.businesslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.easemob.businesslink.activity.LoginActivity;
import com.easemob.businesslink.activity.MainActivity;
import com.easemob.businesslink.activity.PasscodeUnlockActivity;
import com.easemob.businesslink.activity.Splash;
import com.easemob.businesslink.utils.Constant;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.quatetix.smt.api.SMTApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/** The start of the app: guide, activation, login, the main screen and the second start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own driver and
	 * no driver state carries over.
	 */
	final AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		app.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void guideIsShownOnceAndLeadsToActivation() throws Exception {
		app.throughGuide();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app.current).getBoolean("isFirstIn", true));
	}

	@Test
	public void activationRefusesAWrongCodeAndBindsThePhoneWithTheRightOne() throws Exception {
		app.throughGuide();
		app.askCode();
		String code = app.servers.accounts.sentCode(AppDriver.PHONE);
		// Picks a code that surely differs from the one the account server sent: "111111" if the
		// real one is "000000", otherwise "000000".
		app.type(R.id.verification_code, code.equals("000000") ? "111111" : "000000");
		// The toast count is read before the tap, so the wait below ends only on a toast raised by
		// this attempt.
		int toasts = ShadowToast.shownToastCount();
		app.tap(R.id.btn_activation);
		app.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.current.getString(R.string.activation_fail)));
		assertFalse(PreferenceUtils.getInstance(app.current).getIsActivation());
		// A refused code leaves the activation screen in place and starts no other screen.
		assertNull(app.follow());

		app.type(R.id.verification_code, code);
		app.tap(R.id.btn_activation);
		app.waitFor(() -> PreferenceUtils.getInstance(app.current).getIsActivation());
		assertEquals(AppDriver.PHONE, BusinesslinkApplication.getInstance().getUserName());
		assertEquals(5, PreferenceUtils.getInstance(app.current).getDeviceType());
		// Successful activation also writes the soft certificate into the app's files directory.
		assertTrue(new File(app.current.getFilesDir(), Constant.SOFT_CERT_FILE_NAME).exists());
		assertTrue(app.follow() instanceof LoginActivity);
	}

	@Test
	public void loginOpensTheMainScreen() throws Exception {
		app.login();
		assertTrue(app.current.getIntent().getBooleanExtra("loggedin", false));
		assertEquals(AppDriver.PASSWORD, BusinesslinkApplication.getInstance().getPassword());
	}

	@Test
	public void aKeyWhoseSubjectIsEmptyFailsThePinCheck() throws Exception {
		app.activate();
		// Wraps the real key in a dynamic proxy that answers SMT_GetSubjectInfo with an empty
		// string and forwards every other call to the key. It then installs the proxy in the
		// application's static smtApi field.
		Field api = BusinesslinkApplication.class.getDeclaredField("smtApi");
		api.setAccessible(true);
		SMTApi key = BusinesslinkApplication.getInstance().getSMTApi();
		api.set(null, Proxy.newProxyInstance(SMTApi.class.getClassLoader(), new Class<?>[] { SMTApi.class },
				(p, m, a) -> m.getName().equals("SMT_GetSubjectInfo") ? "" : m.invoke(key, a)));
		app.type(R.id.et_password, AppDriver.PASSWORD);
		((LoginActivity) app.current).login(null);
		app.waitFor(() -> app.current.getString(R.string.verify_pincode_fail).equals(ShadowToast.getTextOfLatestToast()));
		// A failed PIN check must not leave the password stored in the application.
		assertNull(BusinesslinkApplication.getInstance().getPassword());
	}

	@Test
	public void theMainScreenShowsItsFourTabs() throws Exception {
		app.login();
		app.tap(R.id.btn_container_address_list);
		ListView contacts = (ListView) app.current.findViewById(R.id.list);
		assertTrue(app.screen().contains(app.current.getString(R.string.smt_secretary)));
		assertTrue(contacts.getCount() > 0);
		app.tap(R.id.btn_container_conversation);
		assertTrue(app.current.findViewById(R.id.query).isShown());
		app.tap(R.id.btn_container_setting);
		assertEquals("张三", app.text(R.id.tv_nickname));
		app.tap(R.id.btn_container_recent_calls);
		assertTrue(app.screen().contains(app.current.getString(R.string.call_log_empty)));
	}

	@Test
	public void aSecondStartGoesStraightToTheMainScreenOrTheUnlockScreen() throws Exception {
		app.login();
		app.open(Splash.class, null);
		// Gives the splash screen 3000 ms of idle time before following the screen it started.
		app.idle(3000);
		assertTrue(app.follow() instanceof MainActivity);

		// With an app-lock passcode set, the same start must stop at the unlock screen instead.
		DefaultAppLock.getInstance(BusinesslinkApplication.getInstance()).setPassword("1234");
		app.open(Splash.class, null);
		app.idle(3000);
		assertTrue(app.follow() instanceof PasscodeUnlockActivity);
	}
}
