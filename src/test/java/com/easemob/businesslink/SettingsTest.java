/*
 * Drives the settings tab through AppDriver after a login, with external storage reported as
 * mounted. Each test taps a row, opens the started screen with app.follow, and acts out returning
 * screens by handing results back through back or receiveResult. waitToast counts shown toasts so
 * that only a new one satisfies it, and app.waitFor awaits background server work. A local MQTT
 * client sends wipe commands, a SecurityManager turns System.exit into a flag, and the update test
 * writes the version list next to the accounts file.
 */
package com.easemob.businesslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.businesslink.activity.AboutUsActivity;
import com.easemob.businesslink.activity.ActionSheet;
import com.easemob.businesslink.activity.AlertDialog;
import com.easemob.businesslink.activity.CropImage;
import com.easemob.businesslink.activity.LoginActivity;
import com.easemob.businesslink.activity.LogoutActivity;
import com.easemob.businesslink.activity.MainActivity;
import com.easemob.businesslink.activity.ModifyLoginPwdActivity;
import com.easemob.businesslink.activity.MyProfileActivity;
import com.easemob.businesslink.activity.PassCodeSetActivity;
import com.easemob.businesslink.activity.PasscodeManagePasswordActivity;
import com.easemob.businesslink.activity.PasscodeUnlockActivity;
import com.easemob.businesslink.activity.WebViewActivity;
import com.easemob.businesslink.mqtt.MqttLoginService;
import com.easemob.businesslink.mqtt.StartPushServiceReceiver;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.ixsarex.chat.EMChatManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;

/** The settings tab: profile, login password, app lock, ringtone, backup, updates, about, logout, wipe and push. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		app.start();
		// The backup file, the wipe's image folder and the avatar files live on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.login();
		app.tap(R.id.btn_container_setting);
	}

	@After
	public void stop() {
		// A new process starts with no unlock screen shown; Robolectric keeps the static across tests.
		BusinesslinkApplication.IS_SHOW = false;
		app.stop();
	}

	/** Closes the current screen and hands its result to the screen that started it. */
	private void back(Activity parent) {
		// Passes the child's own intent as the request, with its result code and data; no record
		// of started intents is kept here.
		shadowOf(parent).receiveResult(app.current.getIntent(), shadowOf(app.current).getResultCode(),
				shadowOf(app.current).getResultIntent());
		app.current = parent;
		// Runs the main looper so the work onActivityResult posts finishes before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean loggedIn() {
		// The logged-in flag sits in the default shared preferences under APPKEY plus loggedin.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean(BusinesslinkApplication.APPKEY + "loggedin", false);
	}

	private Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Indexed by digit, so KEYS[c - '0'] taps button0 to button9.
	 */
	private static final int[] KEYS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
			R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	private void keys(String digits) {
		for (char c : digits.toCharArray()) {
			app.tap(KEYS[c - '0']);
		}
	}

	/**
	 * Toast count last seen. Callers reset it before an action whose toast might already be
	 * counted, since waitToast only passes once the count goes past it.
	 */
	private int toasts;

	private void waitToast(int resId) throws Exception {
		app.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		toasts = ShadowToast.shownToastCount();
		assertEquals(app.current.getString(resId), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileAvatarNickAndSexAreSavedAndShownOnTheSettingsTab() throws Exception {
		Activity main = app.current;
		app.tap(R.id.ll_edit_data);
		MyProfileActivity profile = (MyProfileActivity) app.follow();
		app.tap(R.id.rl_change_avator);
		// pickPhoto starts the gallery. The test answers it with a 400 by 300 PNG from the cache
		// folder and returns to the profile, which then opens the crop screen.
		assertTrue(app.follow() instanceof ActionSheet);
		((ActionSheet) app.current).pickPhoto(null);
		File picked = new File(app.current.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(app.current).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		back(profile);
		assertTrue(app.follow() instanceof CropImage);
		((CropImage) app.current).save(null);
		back(profile);
		EMUserManager users = EMUserManager.getInstance();
		// Uploading runs in the background, so the test waits for both the URL and the thumbnail
		// cached under th plus the URL's last segment.
		app.waitFor(() -> users.getUserByName(AppDriver.PHONE).getAvatorUrl() != null && AvatorUtils.getAvatorCache()
				.get("th" + Uri.parse(users.getUserByName(AppDriver.PHONE).getAvatorUrl()).getLastPathSegment()) != null);

		app.tap(R.id.rl_sex);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.rb_female).performClick();
		// Reset before confirming, so the gender toast counts as new.
		toasts = ShadowToast.shownToastCount();
		dialog.findViewById(R.id.entrue).performClick();
		waitToast(R.string.update_gender_success);
		assertEquals("F", users.getUserByName(AppDriver.PHONE).getStringProperty("sex", ""));
		assertEquals("女", app.text(R.id.tv_sex));

		app.tap(R.id.rl_nick_name);
		// The nickname editor is never opened; its started intent gets the new name back directly.
		shadowOf(profile).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("content", "张小三"));
		waitToast(R.string.update_nikname_sucess);
		assertEquals("张小三", users.getUserByName(AppDriver.PHONE).getNick());
		profile.onBackPressed();
		back(main);
		assertEquals("张小三", app.text(R.id.tv_nickname));
		final ImageView avatar = (ImageView) main.findViewById(R.id.avatar);
		// The tab ends up showing the cropped image, whose width is CropImage.HEAD_SIZE and not
		// the 400 of the source.
		app.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar
				.getDrawable()).getBitmap().getWidth() == CropImage.HEAD_SIZE);

		// without the user's own entry the tab takes the profile back and opens again, with no avatar to show
		EMUser me = users.getAllUsers().remove(AppDriver.PHONE);
		app.tap(R.id.ll_edit_data);
		shadowOf(main).receiveResult(next(), Activity.RESULT_OK, null);
		app.open(MainActivity.class, new Intent().putExtra("loggedin", true));
		app.tap(R.id.btn_container_setting);
		// With the user's own entry gone, tapping the avatar starts nothing.
		app.tap(R.id.avatar);
		assertNull(next());
		// The entry goes back so the manager is whole again for later steps.
		users.getAllUsers().put(AppDriver.PHONE, me);
	}

	@Test
	public void changingTheLoginPasswordChecksTheFieldsAndOnlyTheNewOneLogsIn() throws Exception {
		app.tap(R.id.rl_modify_pwd);
		assertTrue(app.follow() instanceof ModifyLoginPwdActivity);
		app.type(R.id.et_current_pwd, AppDriver.PASSWORD);
		app.type(R.id.et_new_pwd, "654321");
		// A mismatched confirmation, then a new password equal to the current one, are each
		// refused with their own toast before the valid change.
		app.type(R.id.et_second_pwd, "654320");
		toasts = ShadowToast.shownToastCount();
		app.tap(R.id.btn_commit);
		waitToast(R.string.twice_input_not_match);
		app.type(R.id.et_new_pwd, AppDriver.PASSWORD);
		app.type(R.id.et_second_pwd, AppDriver.PASSWORD);
		app.tap(R.id.btn_commit);
		waitToast(R.string.new_old_pwd_cannot_same);
		app.type(R.id.et_new_pwd, "654321");
		app.type(R.id.et_second_pwd, "654321");
		app.tap(R.id.btn_commit);
		waitToast(R.string.pwd_modify_success);
		// A successful change sends the user back to log in.
		assertTrue(app.follow() instanceof LoginActivity);

		app.type(R.id.et_password, AppDriver.PASSWORD);
		((LoginActivity) app.current).login(null);
		// Login is asynchronous; the old password ends on the app's AlertDialog screen, and the
		// new one opens MainActivity.
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(AlertDialog.class.getName(), next().getComponent().getClassName());
		app.type(R.id.et_password, "654321");
		((LoginActivity) app.current).login(null);
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertTrue(app.follow() instanceof MainActivity);
	}

	@Test
	public void theAppLockIsEnabledChangedAndDisabled() throws Exception {
		app.tap(R.id.rl_lock_pwd);
		PassCodeSetActivity set = (PassCodeSetActivity) app.follow();
		// With no app lock set, the modify row is hidden and rl_close_pwd turns the lock on.
		assertEquals(View.GONE, set.findViewById(R.id.rl_modify_pwd).getVisibility());
		app.tap(R.id.rl_close_pwd);
		assertTrue(app.follow() instanceof PasscodeManagePasswordActivity);
		// Six taps make one entry, and the second entry must match the first.
		keys("123456");
		keys("123455");
		assertEquals(set.getString(R.string.tip_twice_pwd_disagree), app.text(R.id.error_message));
		keys("123456");
		keys("123456");
		back(set);
		DefaultAppLock lock = DefaultAppLock.getInstance(BusinesslinkApplication.getInstance());
		assertTrue(lock.verifyPassword("123456"));
		assertEquals(View.VISIBLE, set.findViewById(R.id.rl_modify_pwd).getVisibility());

		// Changing asks for the current code first; a wrong one shows the error, and then come the
		// current code and the new code twice.
		app.tap(R.id.rl_modify_pwd);
		app.follow();
		keys("111111");
		assertEquals(set.getString(R.string.passcode_wrong_passcode), app.text(R.id.error_message));
		keys("123456");
		keys("654321");
		keys("654321");
		back(set);
		assertTrue(lock.verifyPassword("654321"));

		// Turning the lock off takes the current code once.
		app.tap(R.id.rl_close_pwd);
		app.follow();
		keys("654321");
		back(set);
		assertFalse(lock.isPasswordLocked());
		assertEquals(set.getString(R.string.passcode_turn_on), app.text(R.id.tv_pwd_status));
	}

	@Test
	public void theUnlockScreenComesAfterFiveIdleMinutesOnlyAndFiveWrongTriesBlockIt() throws Exception {
		BusinesslinkApplication application = BusinesslinkApplication.getInstance();
		DefaultAppLock.getInstance(application).setPassword("123456");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(application, MainActivity.class);
		// verify inspects the running tasks; this one has MainActivity on top, so the app counts
		// as in front.
		shadowOf((ActivityManager) application.getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		// Four minutes idle, a touch, then one minute plus 1 ms: five minutes since start but only
		// one since the touch, so no lock. Four more minutes make five minutes plus 1 ms since the
		// touch, and the unlock screen opens.
		app.idle(4 * 60 * 1000);
		long now = SystemClock.uptimeMillis();
		app.current.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		app.idle(60 * 1000 + 1);
		application.verify();
		assertNull(next());
		app.idle(4 * 60 * 1000);
		application.verify();
		assertTrue(app.follow() instanceof PasscodeUnlockActivity);

		// After wrong try i the message counts down 5 - i: 4, 3, 2, 1; the fifth wrong try blocks
		// entry.
		for (int i = 1; i <= 4; i++) {
			keys("000000");
			assertEquals(app.current.getString(R.string.you_have) + (5 - i)
					+ app.current.getString(R.string.unlock_after_error_5_times), app.text(R.id.error_message));
		}
		keys("000000");
		assertEquals(app.current.getString(R.string.unlock_after_30), app.text(R.id.error_message));
		toasts = ShadowToast.shownToastCount();
		// While blocked, even the right code is refused with a toast and the screen stays.
		keys("123456");
		waitToast(R.string.you_device_locked);
		assertFalse(app.current.isFinishing());
		// Moving the block time back 30 minutes ends the block; six erase taps clear any digits
		// entered, so the right code is typed afresh.
		PreferenceUtils.getInstance(app.current).setPassCodeTime(System.currentTimeMillis() - 30 * 60 * 1000);
		for (int i = 0; i < 6; i++) {
			app.tap(R.id.button_erase);
		}
		keys("123456");
		assertTrue(app.current.isFinishing());
	}

	@Test
	public void theRingtoneIsPickedAndTheAutoSwitchToAnOrdinaryCallToggles() throws Exception {
		Activity main = app.current;
		app.tap(R.id.rl_setting_ring);
		// The ringtone picker is a system intent; the test answers it with a media URI, which is
		// stored as the ring URI.
		Intent picker = next();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri ring = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
		assertEquals(ring.toString(), PreferenceUtils.getInstance(main).getAllRingUri());

		boolean auto = PreferenceUtils.getInstance(main).getAutoChangeCall();
		app.tap(R.id.rl_switch);
		assertEquals(!auto, PreferenceUtils.getInstance(main).getAutoChangeCall());
		// The prompt's visibility follows the value before the tap: it is visible when the switch
		// was on and is now off.
		assertEquals(auto ? View.VISIBLE : View.GONE, main.findViewById(R.id.prompt_togeneral_call).getVisibility());
	}

	@Test
	public void contactsAreBackedUpToTheServerAndRestored() throws Exception {
		Activity main = app.current;
		EMUserManager users = EMUserManager.getInstance();
		String contact = null;
		// Picks a contact other than the user and 10000000000; the last match in the map wins.
		for (String name : users.getAllUsers().keySet()) {
			if (!name.equals(AppDriver.PHONE) && !name.equals("10000000000")) {
				contact = name;
			}
		}
		String nick = users.getUserByName(contact).getNick();
		app.tap(R.id.rl_book_backup);
		// The confirmation screen is answered with OK.
		shadowOf(main).receiveResult(next(), Activity.RESULT_OK, new Intent());
		toasts = ShadowToast.shownToastCount();
		waitToast(R.string.backup_success);

		EMUser user = users.getUserByName(contact);
		user.setNick("改过的名字");
		users.updateLocalUser(user);
		// With the local backup file on external storage deleted, the restore has to come from the
		// server.
		new File(Environment.getExternalStorageDirectory(), AppDriver.PHONE + ".txt").delete();
		app.tap(R.id.rl_book_recover);
		shadowOf(main).receiveResult(next(), Activity.RESULT_OK, new Intent());
		waitToast(R.string.data_recover_success);
		assertEquals(nick, users.getUserByName(contact).getNick());
	}

	@Test
	public void checkForUpdatesSaysUpToDateOrOffersTheNewerVersion() throws Exception {
		// usersFile is private, so reflection finds the accounts folder, where app_versions.txt is
		// written with tab-separated fields.
		Field users = app.servers.accounts.getClass().getDeclaredField("usersFile");
		users.setAccessible(true);
		File versions = new File(((File) users.get(app.servers.accounts)).getParentFile(), "app_versions.txt");
		PrintWriter w = new PrintWriter(versions, "UTF-8");
		// With only this entry the app is reported up to date.
		w.println("1\t1.0\thttp://127.0.0.1:18080/app.apk\t初版");
		w.close();
		toasts = ShadowToast.shownToastCount();
		app.tap(R.id.rl_check_updata);
		waitToast(R.string.current_version_isuptodate);

		// A second entry is appended, and the dialog then shows its last field as the message.
		w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(versions, true), "UTF-8"));
		w.println("2\t1.1\thttp://127.0.0.1:18080/app.apk\t修正若干问题");
		w.close();
		// Waits for a dialog other than any shown before.
		final Dialog before = ShadowDialog.getLatestDialog();
		app.tap(R.id.rl_check_updata);
		app.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("修正若干问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void aboutUsShowsTheTermsAndLogoutReturnsToTheLoginScreen() throws Exception {
		Activity main = app.current;
		app.tap(R.id.rl_about_us);
		assertTrue(app.follow() instanceof AboutUsActivity);
		assertTrue(app.text(R.id.tv_version).endsWith("1.0"));
		app.tap(R.id.terms_of_use);
		WebViewActivity terms = (WebViewActivity) app.follow();
		assertEquals(WebViewActivity.TERMS_URL, shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());

		app.current = main;
		// Confirming on the logout screen finishes main, opens the login screen and clears the
		// logged-in flag.
		app.tap(R.id.btn_logout);
		assertTrue(app.follow() instanceof LogoutActivity);
		app.tap(R.id.btn_exit);
		assertTrue(main.isFinishing());
		assertTrue(app.follow() instanceof LoginActivity);
		assertFalse(loggedIn());
	}

	@Test
	public void aSwipeCommandFromAnAdminWipesTheAccountAndOthersAreIgnored() throws Exception {
		// The user's database is named after the phone number.
		File db = app.current.getDatabasePath(AppDriver.PHONE + "_BusinessLinkDB.db");
		assertTrue(db.exists());
		File image = new File(Environment.getExternalStorageDirectory(), "smt/image/received.jpg");
		image.getParentFile().mkdirs();
		image.createNewFile();
		SecurityManager old = System.getSecurityManager();
		final boolean[] exited = { false };
		// Grants every permission but turns System.exit into a recorded SecurityException, so the
		// wipe's exit does not end the test JVM; the old manager returns in finally.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("exit");
			}
		});
		try {
			// An ordinary number and sysadmin send the same command, and a second later the
			// database and login both remain.
			swipe("13800000002");
			swipe("sysadmin");
			Thread.sleep(1000);
			assertTrue(db.exists() && loggedIn());
			// Only admin's command wipes: the app exits, the database and received image are
			// deleted, and the user is logged out.
			swipe("admin");
			app.waitFor(() -> exited[0]);
		} finally {
			System.setSecurityManager(old);
		}
		assertFalse(db.exists() || image.exists());
		assertFalse(loggedIn());
	}

	private void swipe(String from) throws Exception {
		// Connects as chat_ plus the sender and publishes once on the user's chat topic at QoS 1,
		// not retained; msgId from nanoTime makes every message new.
		MqttClient client = new MqttClient("tcp://127.0.0.1:18883", "chat_" + from, new MemoryPersistence());
		client.connect();
		JSONObject msg = new JSONObject().put("msgId", "m" + System.nanoTime()).put("from", from).put("to", AppDriver.PHONE)
				.put("time", System.currentTimeMillis()).put("type", "CMD")
				.put("body", new JSONObject().put("action", "swipe").put("params", new JSONArray()));
		client.publish("chat/" + AppDriver.PHONE, msg.toString().getBytes("UTF-8"), 1, false);
		client.disconnect();
		client.close();
	}

	@Test
	public void atBootThePushServiceLogsInToTheChatServerOnlyWhenLoggedIn() throws Exception {
		// Logging chat out first means a later connected state proves the service logged in.
		EMChatManager.getInstance().logout();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		new StartPushServiceReceiver().onReceive(app.current, boot);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MqttLoginService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records started services, so the service is built and started by hand.
		Robolectric.buildService(MqttLoginService.class, service).create().startCommand(0, 1);
		app.waitFor(() -> EMChatManager.getInstance().isConnected());

		// After the app logs out, the same boot broadcast starts no service.
		BusinesslinkApplication.getInstance().logout();
		new StartPushServiceReceiver().onReceive(app.current, boot);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
