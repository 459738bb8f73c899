/*
 * Runs encrypted VoIP calls end to end between the logged-in app and a peer account, LISI, played
 * by a second Device in the same process. AppDriver brings up the servers and logs in;
 * loginWithPeer then gives the peer a key from KeyServer through SMTFactory, and a Device whose
 * listener is a dynamic proxy writing each callback into peerEvents as text. follow opens each
 * screen the app starts and keeps its controller in screen; deliver hands that screen a new intent
 * the way Android would; closed checks that it finished, tears it down and makes main current
 * again. The peer's call ids are read from the broadcasts its Device sends.
 */
package com.easemob.businesslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;
import com.easemob.businesslink.activity.DeviceSelectListActivity;
import com.easemob.businesslink.activity.LoginActivity;
import com.easemob.businesslink.activity.SwipeCardCheckActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.almefen.voip.CCPHelper;
import com.almefen.voip.CCPNotificationManager;
import com.almefen.voip.CallInForNFCActivity;
import com.almefen.voip.CallInForSDCardActivity;
import com.almefen.voip.CallOutForSDCardActivity;
import com.almefen.voip.PlayRawMedia;
import com.easemob.businesslink.db.BusinessLinkDB;
import com.easemob.businesslink.db.BusinessLinkDBOpenHelper;
import com.easemob.businesslink.adapter.DailContactAdapter;
import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.entity.DialModel;
import com.easemob.businesslink.fragment.RecentCallsFragment;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.hisun.phone.core.voice.CCPCall;
import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.DeviceListener;
import com.hisun.phone.core.voice.listener.OnVoIPListener;
import com.quatetix.smt.SMTFactory;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.nfc.NfcCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.KeyServer;

/** Encrypted calls between the app (张三, 13800000001) and 李四 (13800000002), played by a second VoIP Device. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	/**
	 * ME is the account AppDriver logs in with; LISI is the peer's number, pin code and key sid.
	 */
	static final String ME = AppDriver.PHONE, LISI = "13800000002";
	final AppDriver app = new AppDriver();
	/**
	 * Callback names the proxy records, such as "onCallReleased:<id>"; the list is thread-safe
	 * because the Device may call back from other threads while waitFor reads it.
	 */
	final List<String> peerEvents = new CopyOnWriteArrayList<String>();
	/**
	 * The main screen; loginWithPeer fills it unless a test has logged in its own way, and closed
	 * makes it current again.
	 */
	Activity main;
	/**
	 * Controller of the call screen last opened by follow, kept for newIntent and for the pause,
	 * stop and destroy steps.
	 */
	ActivityController<?> screen;
	SMTApi peerKey;
	Device peer;

	@Before
	public void start() throws Exception {
		app.start();
		// every sound the app plays lasts 600 ms
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600, 0));
	}

	@After
	public void stop() {
		app.stop();
		// the call log's database stays open in a static otherwise, for the next test class to find
		BusinessLinkDBOpenHelper.closeDB();
	}

	/** The main screen with the app's Device on the relay, and 李四's key and Device. */
	void loginWithPeer() throws Exception {
		// Skipped when main is already set, as the NFC test logs in through its own activation
		// path first.
		if (main == null) {
			app.login();
			main = app.current;
		}
		// Polls the captured MainActivity log until some line contains "8192"; a main screen kept
		// from earlier in the test passes at once.
		app.waitFor(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.contains("8192")));
		// 李四 is in the address book, as the account server describes him
		new RecentCallsFragment().parseJsonMethod(ApacheHttpClient.httpPost(CommonUtils.getRestBaseUrl(main) + "queryUsers",
				"{\"smtUsers\":\"" + LISI + "\"}", null));
		// issue writes a key file for LISI with password "lisi"; SMTFactory opens it against
		// KeyServer on loopback, giving the peer its own SMTApi.
		peerKey = SMTFactory.getInstance(issue(LISI, "lisi").getPath(), "lisi", main, "127.0.0.1", KeyServer.PORT);
		// One proxy serves as both listener types; each call is recorded as the method name plus
		// at most its first two arguments, so onMakeCallFailed(id, DECLINED) becomes
		// "onMakeCallFailed:<id>:DECLINED".
		Object l = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DeviceListener.class, OnVoIPListener.class },
				(p, m, a) -> {
					peerEvents.add(m.getName() + (a == null ? "" : ":" + a[0] + (a.length > 1 ? ":" + a[1] : "")));
					// null serves as the result of every listener method.
					return null;
				});
		Map<String, String> props = new HashMap<String, String>();
		// The peer Device's key settings: the key server on loopback, with LISI as its sid.
		props.put("ccp_key_ip", "127.0.0.1");
		props.put("ccp_key_port", "18883");
		props.put("ccp_key_sid", LISI);
		peer = CCPCall.createDevice((DeviceListener) l, props);
		peer.setOnVoIPListener((OnVoIPListener) l);
		// Incoming calls for the peer arrive as broadcasts of "lisi.incoming", which peerCallId
		// reads from Robolectric's record; FLAG_MUTABLE lets the sender fill extras such as the
		// call id into the intent.
		peer.setIncomingIntent(PendingIntent.getBroadcast(main, 0, new Intent("lisi.incoming"), PendingIntent.FLAG_MUTABLE));
		// The peer is usable once the proxy has seen onConnected.
		app.waitFor(() -> peerEvents.contains("onConnected"));
	}

	File issue(String pinCode, String password) throws Exception {
		// The account server's private keyDataDir is read by reflection and handed to
		// KeyServer.issue, which writes the key for this pin code and password to pfx.
		Field f = app.servers.accounts.getClass().getDeclaredField("keyDataDir");
		f.setAccessible(true);
		// The file is named pin code plus password, for example "13800000002lisi.pfx" for the
		// peer, and lives in the app's files directory.
		File pfx = new File(main.getFilesDir(), pinCode + password + ".pfx");
		KeyServer.issue((File) f.get(app.servers.accounts), pinCode, password, pfx);
		return pfx;
	}

	/** The id of the call ringing at 李四's Device. */
	String peerCallId(int n) throws Exception {
		// Robolectric keeps every broadcast sent during the test, so the list is rebuilt on each
		// poll and n counts calls from 1: the second call to the peer in a test needs n = 2.
		List<Intent> calls = new CopyOnWriteArrayList<Intent>();
		app.waitFor(() -> {
			calls.clear();
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("lisi.incoming".equals(i.getAction())) {
					calls.add(i);
				}
			}
			return calls.size() >= n;
		});
		return calls.get(n - 1).getStringExtra("com.ccp.phone.callid");
	}

	/** Opens the screen the app started, keeping its controller for the lifecycle steps. */
	Activity follow() throws Exception {
		// peek waits without taking the intent, and getNextStartedActivity then takes it; unlike
		// AppDriver.follow, the controller is kept in screen.
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		// Setting app.current lets app.tap and app.text act on the call screen.
		return app.current = (Activity) screen.get();
	}

	/** Android hands an intent for the screen on top to it (onNewIntent) when the intent or the screen is single-top. */
	void deliver(Intent intent) throws Exception {
		// The target's manifest entry gives its launch mode.
		ActivityInfo info = main.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		// The intent must target the screen on top and be single-top by flag or by manifest; only
		// then is newIntent what Android would do, instead of starting another screen.
		assertEquals(app.current.getClass().getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP);
		screen.newIntent(intent);
		// idle(0) runs what onNewIntent posted without moving the clock.
		app.idle(0);
	}

	void closed() {
		// A call screen must already be finishing; the rest of its lifecycle is then run by hand,
		// and main becomes current again.
		assertTrue(app.current.isFinishing());
		screen.pause().stop().destroy();
		app.current = main;
	}

	boolean shown(int id) {
		// isShown is false if the view or any parent is not visible.
		return app.current.findViewById(id).isShown();
	}

	CallRecordEntity record() throws Exception {
		// Waits until the call log holds exactly one row and returns it; more than one row keeps
		// it waiting until waitFor times out.
		app.waitFor(() -> BusinessLinkDB.getAllCallRecord(main).size() == 1);
		return BusinessLinkDB.getAllCallRecord(main).get(0);
	}

	Device mine() {
		// The app's own Device, as CCPHelper holds it.
		return CCPHelper.getInstance().getDevice();
	}

	@Test
	public void outgoingCallFromTheDialPadIsEncryptedLoggedAndListed() throws Exception {
		loginWithPeer();
		// imgView opens the dial pad as a popup window, whose content is taken from Robolectric's
		// latest popup.
		app.tap(R.id.imgView);
		View pad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) pad.findViewById(R.id.edit)).setText("54");
		ListView list = (ListView) main.findViewById(R.id.listView);
		assertEquals(1, list.getCount()); // T9: 5-4 matches 李四 (li)
		((EditText) pad.findViewById(R.id.edit)).setText(LISI);
		// Dialling the full number starts the outgoing call screen.
		pad.findViewById(R.id.ibtn_key_dail).performClick();
		assertTrue(follow() instanceof CallOutForSDCardActivity);
		assertEquals("李四", app.text(R.id.layout_callin_name));
		// The peer's first incoming broadcast carries this call's id.
		String id = peerCallId(1);
		// The wait text is expected while the peer's side rings.
		app.waitFor(() -> app.text(R.id.layout_callin_duration).equals(main.getString(R.string.voip_calling_wait)));

		// 李四 takes the same call key and answers; the app's frames reach him encrypted with it
		peerKey.SMT_GetKey(2, ME, LISI);
		// Frames the peer decrypts, collected to show that the app's audio arrived and decrypted
		// with the shared key.
		List<byte[]> heard = new CopyOnWriteArrayList<byte[]>();
		// Direction 1 frames leave the peer and are encrypted; all others come from the app and
		// are decrypted and recorded; null is returned when an SMT call throws.
		peer.setProcessDataEnabled(id, true, (data, direction) -> {
			try {
				if (direction == 1) {
					return peerKey.SMT_Encrypt(data);
				}
				byte[] plain = peerKey.SMT_Decrypt(data);
				heard.add(plain);
				return plain;
			} catch (Exception e) {
				return null;
			}
		});
		peer.acceptCall(id);
		app.waitFor(() -> shown(R.id.chronometer));
		// More than one decrypted frame shows the stream is flowing, and each is expected to be
		// 320 bytes.
		app.waitFor(() -> heard.size() > 1);
		assertEquals(320, heard.get(0).length);

		app.tap(R.id.layout_callin_mute);
		app.tap(R.id.layout_callin_handfree);
		// Both toggles reach the app's Device: mute and loudspeaker must both be on.
		assertTrue(mine().getMuteStatus() && mine().getLoudsSpeakerStatus());
		app.tap(R.id.layout_call_reject);
		// The peer sees the release carrying the same call id.
		app.waitFor(() -> peerEvents.contains("onCallReleased:" + id));
		// A second of looper time before the screen is checked as finishing.
		app.idle(1000);
		closed();
		// record() sits inside the condition because the row may exist before its final status is
		// written; status 1 here, where the missed call in the incoming test reads 0, and type 1,
		// where the NFC call reads 2.
		app.waitFor(() -> BusinessLinkDB.getAllCallRecord(main).size() == 1 && record().CALL_STATUS == 1);
		assertEquals(1, record().CALL_TYPE);
		// The recent-calls list on the main screen ends up with this record as its only row.
		app.waitFor(() -> list.getCount() == 1 && list.getAdapter().getItem(0) instanceof CallRecordEntity);
	}

	@Test
	public void failedOutgoingCallsShowWhyAndPlayTheirTone() throws Exception {
		loginWithPeer();
		// mode and VoIPInput tell the call screen how to call and whom; the same intent is reused
		// below.
		Intent out = new Intent(main, CallOutForSDCardActivity.class).putExtra("mode", "voip_talk").putExtra("VoIPInput", LISI);
		main.startActivity(out);
		follow();
		// The peer's reject reason sets the text: 6 leads to voip_calling_refuse, and 1987 below
		// to "暂时无法接通".
		peer.rejectCall(peerCallId(1), 6);
		app.waitFor(() -> app.text(R.id.layout_callin_duration).equals(main.getString(R.string.voip_calling_refuse)));
		app.tap(R.id.layout_call_reject);
		app.idle(1000);
		closed();

		// 李四's side could not get the call key
		main.startActivity(out);
		follow();
		peer.rejectCall(peerCallId(2), 1987);
		app.waitFor(() -> app.text(R.id.layout_callin_duration).equals("暂时无法接通"));
		// 700 ms outlasts the 600 ms every sound is given, so the tone has ended before closed.
		app.idle(700);
		closed();

		// nobody on 13800000003, called or direct-dialled: with "auto switch" on, an ordinary call
		// follows the tone and 5 s
		PreferenceUtils.getInstance(main).setAutoChangeCall(true);
		// The same flow is checked for a VoIP call and a direct one, each opening its own screen.
		for (String mode : new String[] { "voip_talk", "direct_talk" }) {
			main.startActivity(new Intent(out).putExtra("mode", mode).putExtra("VoIPInput", "13800000003"));
			follow();
			app.waitFor(() -> app.text(R.id.layout_callin_duration).equals("正在为您转普通通话"));
			app.idle(700);
			// After 700 ms for the tone, 5 s more lets the switch to an ordinary call happen; the
			// started intent then dials the number as "tel:".
			app.idle(5000);
			Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals("tel:13800000003", call.getDataString());
			closed();
		}
	}

	@Test
	public void aTonePlayedAgainOrReplayedLeavesOnePlayer() throws Exception {
		// mediaPlayer is private, so it is read by reflection after each play to catch the player
		// then in use.
		PlayRawMedia tone = new PlayRawMedia(RuntimeEnvironment.getApplication(), R.raw.timeout);
		Field player = PlayRawMedia.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		tone.playMedia(() -> {});
		MediaPlayer first = (MediaPlayer) player.get(tone);
		tone.playMedia(() -> {});
		MediaPlayer second = (MediaPlayer) player.get(tone);
		tone.replay(() -> {});
		// Playing again and replaying each release the earlier player, which Robolectric reports
		// as END, and only the newest player is playing.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		assertTrue(((MediaPlayer) player.get(tone)).isPlaying());
	}

	@Test
	public void incomingCallRingsIsMissedOrAnsweredAndTheNotificationReturnsToIt() throws Exception {
		loginWithPeer();
		// the phone keeps an old pin code of its user's: the key comes on the second try, with the server's
		EMUser me = EMUserManager.getInstance().getUserByName(ME);
		me.setProperty("pinCode", "13800000099");
		EMUserManager.getInstance().updateLocalUser(me);
		// The peer takes the call key before each call it makes, with 1 first and LISI before ME,
		// where the outgoing test passes 2 and ME first.
		peerKey.SMT_GetKey(1, LISI, ME);
		String first = peer.makeCall(Device.CallType.VOICE, ME);
		// The app's Device opens the SD-card incoming screen, named from the address book.
		assertTrue(follow() instanceof CallInForSDCardActivity);
		assertEquals("李四", app.text(R.id.layout_callin_name));
		// The peer hangs up only after the screen's static playboolean flag is true.
		app.waitFor(() -> CallInForSDCardActivity.playboolean);
		peer.releaseCall(first);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// A call released unanswered finishes the screen and leaves exactly one notification.
		app.waitFor(() -> app.current.isFinishing() && shadowOf(nm).size() == 1);
		closed();
		assertTrue(shadowOf(nm).getAllNotifications().get(0).tickerText.toString().startsWith("未接来电: 李四"));
		// The missed call is logged with status 0.
		assertEquals(0, record().CALL_STATUS);

		peerKey.SMT_GetKey(1, LISI, ME);
		String second = peer.makeCall(Device.CallType.VOICE, ME);
		follow();
		app.waitFor(() -> CallInForSDCardActivity.playboolean);
		// Answering on the screen: the peer must see onCallAnswered, and the timer must show.
		app.tap(R.id.btn_accept);
		app.waitFor(() -> peerEvents.contains("onCallAnswered:" + second) && shown(R.id.chronometer));

		// the call screen goes to the background: the ongoing-call notification brings it back
		screen.pause();
		// Only pause has run; the ongoing-call notification is looked up by the app's own id.
		Notification ongoing = shadowOf(nm).getNotification(CCPNotificationManager.CCP_NOTIFICATOIN_ID_CALLING);
		// Sending the notification's PendingIntent starts an activity, which deliver checks is
		// aimed at this single-top screen.
		ongoing.contentIntent.send();
		deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		screen.resume();
		// Once the screen resumes, the ongoing-call notification is gone.
		assertEquals(null, shadowOf(nm).getNotification(CCPNotificationManager.CCP_NOTIFICATOIN_ID_CALLING));
		peer.releaseCall(second);
		app.waitFor(() -> app.text(R.id.layout_callin_duration).equals(main.getString(R.string.voip_calling_finish)));
		// 3 s of looper time before the finished screen is checked.
		app.idle(3000);
		closed();

		// a caller who is no contact is named by his number
		EMUserManager.getInstance().removeUser(LISI);
		peerKey.SMT_GetKey(1, LISI, ME);
		String third = peer.makeCall(Device.CallType.VOICE, ME);
		follow();
		app.waitFor(() -> CallInForSDCardActivity.playboolean);
		peer.releaseCall(third);
		// Without the contact, the first notification's ticker reads the bare number; it is polled
		// because it may change after the release.
		app.waitFor(() -> ("未接来电: " + LISI).equals(String.valueOf(shadowOf(nm).getAllNotifications().get(0).tickerText)));
		closed();
	}

	@Test
	public void nfcCardChosenAtActivationAnswersAndPlacesCalls() throws Exception {
		// NFC is reported as a system feature from the start of the test.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		app.throughGuide();
		app.askCode();
		Activity activation = app.current;
		app.tap(R.id.rl_activation_select_device_type);
		// The device list is started for a result; the test opens it, picks NFC and hands its
		// result intent back to the activation screen.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		DeviceSelectListActivity select = Robolectric.buildActivity(DeviceSelectListActivity.class, pick).setup().get();
		select.selectNFC(null);
		shadowOf(activation).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		// Activation now names the NFC device.
		assertEquals(activation.getString(R.string.device_nfc), app.text(R.id.tv_activation_device_info));
		app.type(R.id.verification_code, app.servers.accounts.sentCode(ME));
		app.tap(R.id.btn_activation);
		// AppDriver.activate would run the guide again without the device choice, so activation
		// and login are done here step by step.
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		app.follow();
		app.type(R.id.et_password, AppDriver.PASSWORD);
		((LoginActivity) app.current).login(null);
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		main = app.follow();
		// The NFC choice is stored as device type 2.
		assertEquals(2, PreferenceUtils.getInstance(main).getDeviceType());
		// main is set, so loginWithPeer skips the login and only sets up the peer.
		loginWithPeer();
		// The card's content is a key file issued for ME with password "card".
		byte[] card = Files.readAllBytes(issue(ME, "card").toPath());

		// 李四 calls: the NFC screen rings until the card is laid on the reader, or the call is refused
		String refused = peer.makeCall(Device.CallType.VOICE, ME);
		follow();
		// Cancelling on the ringing screen makes the peer's call fail with DECLINED; no key was
		// fetched for this call.
		app.tap(R.id.btn_cancel);
		app.waitFor(() -> peerEvents.contains("onMakeCallFailed:" + refused + ":DECLINED"));
		closed();
		peerKey.SMT_GetKey(1, LISI, ME);
		String id = peer.makeCall(Device.CallType.VOICE, ME);
		// With the NFC device chosen, the incoming call opens CallInForNFCActivity.
		assertTrue(follow() instanceof CallInForNFCActivity);
		// The original call intent is kept so it can be delivered again once the card's key is in.
		Intent call = app.current.getIntent();
		assertEquals("李四", app.text(R.id.nick));
		// Only the swipe prompt shows until a card is read.
		assertTrue(shown(R.id.swipeCardLayout) && !shown(R.id.callinlayout));
		// NfcCard.tap presents a card holding ME's id and the key file with the password it was
		// issued with; the app's NFC intent is then delivered to the ringing screen.
		NfcCard.tap(main, ME.getBytes(), card, "card");
		deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// the call's intent comes again once the card's key is in, before the call connects
		Field accepted = CallInForNFCActivity.class.getDeclaredField("isAccept");
		accepted.setAccessible(true);
		// Polls the private isAccept flag up to 1200 times at 50 ms, 60 s at most.
		for (int i = 0; i < 1200 && !accepted.getBoolean(app.current); i++) {
			Thread.sleep(50);
		}
		deliver(call);
		app.waitFor(() -> peerEvents.contains("onCallAnswered:" + id) && shown(R.id.chronometer));
		// After answering, the call layout is shown.
		assertTrue(shown(R.id.callinlayout));
		app.tap(R.id.layout_call_reject);
		app.waitFor(() -> peerEvents.contains("onCallReleased:" + id));
		closed();
		// The NFC call is logged with type 2.
		assertEquals(2, record().CALL_TYPE);

		// calling 李四 takes a card tap for the key
		shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
		// An outgoing call from the swipe screen needs a card read first; callout names the
		// number.
		main.startActivity(new Intent(main, SwipeCardCheckActivity.class).putExtra("callout", LISI));
		follow();
		NfcCard.tap(main, ME.getBytes(), card, "card");
		deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Reading the card finishes the swipe screen and starts the call with VoIPInput set to the
		// callout number.
		assertTrue(app.current.isFinishing());
		Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LISI, out.getStringExtra("VoIPInput"));
	}

	@Test
	public void swipeCardScreenTellsWhenNfcIsMissingOrOff() throws Exception {
		// Without NFC hardware an alert with not_support_nfc appears, and its positive button
		// finishes the screen.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		Intent swipe = new Intent(RuntimeEnvironment.getApplication(), SwipeCardCheckActivity.class).putExtra("callout", LISI);
		Activity a = Robolectric.buildActivity(SwipeCardCheckActivity.class, swipe).setup().get();
		android.app.AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.not_support_nfc), shadowOf(missing).getMessage());
		missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle(0);
		assertTrue(a.isFinishing());

		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// With the hardware and the feature present but NFC switched off, a custom dialog asks the
		// user.
		shadowOf(NfcAdapter.getDefaultAdapter(a)).setEnabled(false);
		a = Robolectric.buildActivity(SwipeCardCheckActivity.class, swipe).setup().get();
		Dialog off = ShadowDialog.getLatestDialog();
		// Cancel only shows the NFC_function_not_open_no_card toast and leaves the screen open.
		off.findViewById(R.id.btn_cancel).performClick();
		assertEquals(a.getString(R.string.NFC_function_not_open_no_card), ShadowToast.getTextOfLatestToast());
		assertTrue(!a.isFinishing());
		// OK opens the system NFC settings and finishes the screen.
		off.findViewById(R.id.btn_ok).performClick();
		assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertTrue(a.isFinishing());
	}

	/** Reloads the call log and waits until the list's new adapter is built. */
	void reload() throws Exception {
		// adapter is private; it is read from the static callRecordListener, which therefore must
		// be a RecentCallsFragment, or Field.get throws.
		Field records = RecentCallsFragment.class.getDeclaredField("adapter");
		records.setAccessible(true);
		Object before = records.get(RecentCallsFragment.callRecordListener);
		RecentCallsFragment.callRecordListener.callRecordChanged();
		// The comparison is by identity: the reload counts as done once a different adapter object
		// is assigned.
		app.waitFor(() -> records.get(RecentCallsFragment.callRecordListener) != before);
	}

	@Test
	public void dialPadRowsShowTheAvatarOfTheirOwnContact() throws Exception {
		// Only the login is needed here, not the peer.
		app.login();
		EMUser wang = new EMUser("13800000003");
		wang.setAvatorUrl("http://127.0.0.1/wang.png");
		EMUserManager.getInstance().updateLocalUser(wang);
		// The thumbnail for wang.png is written in advance, as an 8 by 8 PNG, at the path UserUtil
		// gives.
		FileOutputStream out = new FileOutputStream(UserUtil.getThumbAvatorPath("wang.png"));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Row a belongs to the contact with an avatar, and row b to a number with no contact.
		DialModel a = new DialModel(), b = new DialModel();
		a.telnum = wang.getUsername();
		b.telnum = "13900000009";
		DailContactAdapter dial = new DailContactAdapter(app.current);
		dial.refresh(Arrays.asList(a, b), true);
		ListView parent = new ListView(app.current);
		// The view made for row a is reused for row b before the avatar load finishes, as a
		// ListView recycles rows; the late load must not land on b.
		View row = dial.getView(0, null, parent);
		dial.getView(1, row, parent);
		// The avatar cache key is "th" followed by the file name.
		app.waitFor(() -> AvatorUtils.getAvatorCache().get("thwang.png") != null);
		Bitmap loaded = AvatorUtils.getAvatorCache().get("thwang.png");
		ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
		// The row now shows b, so the loaded bitmap must not be on it.
		assertFalse(shows(avatar, loaded));
		dial.getView(0, row, parent);
		// Binding a again shows the cached bitmap at once.
		assertTrue(shows(avatar, loaded));
		dial.getView(1, row, parent);
		assertFalse(shows(avatar, loaded));
	}

	static boolean shows(ImageView v, Bitmap b) {
		// Matches the same Bitmap object, not equal pixels.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() == b;
	}

	@Test
	public void recentCallsAreGroupedEditedAndOpenTheirDetails() throws Exception {
		loginWithPeer();
		long now = System.currentTimeMillis();
		// Three rows: two calls with the peer, the first of type 1, answered and 65 s long, then a
		// missed one a minute earlier; and a missed type 2 call from 13800000009 two minutes back.
		for (int i = 0; i < 3; i++) {
			CallRecordEntity r = new CallRecordEntity();
			r.ID = "r" + i;
			r.USER_ID = ME;
			r.OTHER_USER_NAME = r.OTHER_PHONE = i < 2 ? LISI : "13800000009";
			r.CALL_TYPE = i < 2 ? 1 : 2;
			r.CALL_STATUS = i == 0 ? 1 : 0;
			r.START_TIME = r.STOP_TIME = String.valueOf(now - i * 60000);
			r.DURATION = i == 0 ? "65000" : "0";
			BusinessLinkDB.insertCallRecord(main, r);
		}
		// The list is rebuilt after this notice, and the wait below runs until it has two rows.
		RecentCallsFragment.callRecordListener.callRecordChanged();
		ListView list = (ListView) main.findViewById(R.id.listView);
		// Rows are grouped by the other party, so the peer's two calls make one row.
		app.waitFor(() -> list.getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		// A grouped row shows its call count after the contact name.
		assertEquals("李四(2)", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The stranger's row, whose only call was missed, is drawn in red.
		assertEquals(Color.RED, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getCurrentTextColor());

		// A row's info icon opens that party's details screen.
		row.findViewById(R.id.ic_tip).performClick();
		follow();
		assertEquals("李四", app.text(R.id.tv_name));
		ListView history = (ListView) app.current.findViewById(R.id.lv_history_call);
		// The details list both calls with the peer.
		app.waitFor(() -> history.getCount() == 2);
		View first = history.getAdapter().getView(0, null, history);
		// The newest call comes first and is labelled status_callout.
		assertEquals(main.getString(R.string.status_callout), ((TextView) first.findViewById(R.id.txt_middle)).getText().toString());
		// Chat and the right button each start a screen for the peer's userId.
		app.tap(R.id.linearlayout_chat);
		assertEquals(LISI, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("userId"));
		app.tap(R.id.right_button);
		assertEquals(LISI, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("userId"));
		// The call screen may start only later, hence the wait before VoIPInput is checked.
		app.tap(R.id.linearlayout_callphone);
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(LISI, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("VoIPInput"));
		// a contact not yet identified is looked up on the server, then called
		EMUser lisi = EMUserManager.getInstance().getUserByName(LISI);
		lisi.setProperty("CONTACT_ISIDENTIFIED", false);
		EMUserManager.getInstance().updateLocalUser(lisi);
		row.findViewById(R.id.ic_tip).performClick();
		follow();
		app.tap(R.id.linearlayout_callphone);
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(LISI, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("VoIPInput"));
		// a stranger added as a contact gets the call and chat buttons
		list.getAdapter().getView(1, null, list).findViewById(R.id.ic_tip).performClick();
		follow();
		// A party who is not a contact gets no call or chat buttons.
		assertFalse(shown(R.id.ll_btn_container));
		// The right button starts the add-contact screen; the test saves the contact itself and
		// returns RESULT_OK, after which the buttons appear.
		app.tap(R.id.right_button);
		EMUserManager.getInstance().updateLocalUser(new EMUser("13800000009"));
		shadowOf(app.current).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(shown(R.id.ll_btn_container));

		// edit mode: tick the stranger's row and delete it
		app.current = main;
		// Turns on edit mode on the main screen.
		app.tap(R.id.rightButton);
		// Ticks the stranger's row, and leftButton then deletes it.
		list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox).performClick();
		app.tap(R.id.leftButton);
		app.waitFor(() -> list.getCount() == 1);
		// The first record read back carries count 2, the peer's two calls.
		assertEquals(2, BusinessLinkDB.getAllCallRecord(main).get(0).count);

		// a reload in the selection mode leaves the taps off, and one under the dial pad its matches
		reload();
		// A list reloaded in selection mode has no item click listener.
		assertEquals(null, list.getOnItemClickListener());
		app.tap(R.id.rightButton);
		app.tap(R.id.imgView);
		reload();
		// With the dial pad open, the reload fills the list with DialModel matches instead of call
		// records.
		assertTrue(list.getAdapter().getItem(0) instanceof DialModel);

		// a number typed on the dial pad becomes a new contact
		app.tap(R.id.imgView);
		View pad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) pad.findViewById(R.id.edit)).setText("1380000");
		pad.findViewById(R.id.add_new_contact).performClick();
		// A number that is too short is refused with input_correct_mobile_phone.
		assertEquals(main.getString(R.string.input_correct_mobile_phone), ShadowToast.getTextOfLatestToast());
		((EditText) pad.findViewById(R.id.edit)).setText("13800000009");
		pad.findViewById(R.id.add_new_contact).performClick();
		// A full number starts the new-contact screen with telphone set to it.
		assertEquals("13800000009", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("telphone"));
	}
}
