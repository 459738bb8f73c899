package com.easemob.businesslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.easemob.businesslink.activity.ActivationActivity;
import com.easemob.businesslink.activity.GuideActivity;
import com.easemob.businesslink.activity.LoginActivity;
import com.easemob.businesslink.activity.MainActivity;
import com.easemob.businesslink.activity.PasscodeUnlockActivity;
import com.easemob.businesslink.activity.Splash;
import com.easemob.businesslink.utils.Constant;
import com.easemob.businesslink.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start of the app: guide, activation, login, the main screen and the second start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static final String PHONE = "13800000001";
	static final String PASSWORD = "123456";
	final AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		Singletons.reset();
		app.startServers();
	}

	@After
	public void stop() {
		BusinesslinkApplication.getInstance().logout();
		app.stopServers();
	}

	/** A new install: the splash, then the guide, whose last page leads to activation. */
	void throughGuide() throws Exception {
		app.open(Splash.class, null);
		app.idle(3000);
		assertTrue(app.follow() instanceof GuideActivity);
		((ViewPager) app.current.findViewById(R.id.viewpager)).setCurrentItem(2);
		app.tap(R.id.iv_start_smt);
		assertTrue(app.follow() instanceof ActivationActivity);
	}

	/** Activation with the code the server sent, then the login screen. */
	void activate() throws Exception {
		throughGuide();
		askCode();
		app.type(R.id.verification_code, app.servers.accounts.sentCode(PHONE));
		app.tap(R.id.btn_activation);
		app.waitFor(() -> PreferenceUtils.getInstance(app.current).getIsActivation());
		assertTrue(app.follow() instanceof LoginActivity);
	}

	private void askCode() throws Exception {
		app.type(R.id.phone_number, PHONE);
		app.type(R.id.et_password, PASSWORD);
		((CheckBox) app.current.findViewById(R.id.cb_agree)).setChecked(true);
		app.tap(R.id.btn_get_code);
		app.waitFor(() -> app.servers.accounts.sentCode(PHONE) != null);
	}

	void login() throws Exception {
		activate();
		app.type(R.id.et_password, PASSWORD);
		((LoginActivity) app.current).login(null);
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertTrue(app.follow() instanceof MainActivity);
	}

	@Test
	public void guideIsShownOnceAndLeadsToActivation() throws Exception {
		throughGuide();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app.current).getBoolean("isFirstIn", true));
	}

	@Test
	public void activationRefusesAWrongCodeAndBindsThePhoneWithTheRightOne() throws Exception {
		throughGuide();
		askCode();
		String code = app.servers.accounts.sentCode(PHONE);
		app.type(R.id.verification_code, code.equals("000000") ? "111111" : "000000");
		int toasts = ShadowToast.shownToastCount();
		app.tap(R.id.btn_activation);
		app.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.current.getString(R.string.activation_fail)));
		assertFalse(PreferenceUtils.getInstance(app.current).getIsActivation());
		assertNull(app.follow());

		app.type(R.id.verification_code, code);
		app.tap(R.id.btn_activation);
		app.waitFor(() -> PreferenceUtils.getInstance(app.current).getIsActivation());
		assertEquals(PHONE, BusinesslinkApplication.getInstance().getUserName());
		assertEquals(5, PreferenceUtils.getInstance(app.current).getDeviceType());
		assertTrue(new File(app.current.getFilesDir(), Constant.SOFT_CERT_FILE_NAME).exists());
		assertTrue(app.follow() instanceof LoginActivity);
	}

	@Test
	public void loginOpensTheMainScreen() throws Exception {
		login();
		assertTrue(app.current.getIntent().getBooleanExtra("loggedin", false));
		assertEquals(PASSWORD, BusinesslinkApplication.getInstance().getPassword());
	}

	@Test
	public void theMainScreenShowsItsFourTabs() throws Exception {
		login();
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
		login();
		app.open(Splash.class, null);
		app.idle(3000);
		assertTrue(app.follow() instanceof MainActivity);

		DefaultAppLock.getInstance(BusinesslinkApplication.getInstance()).setPassword("1234");
		app.open(Splash.class, null);
		app.idle(3000);
		assertTrue(app.follow() instanceof PasscodeUnlockActivity);
	}
}
