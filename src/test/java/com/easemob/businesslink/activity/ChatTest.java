/*
 * Robolectric tests of the chat screens against stub servers. AppDriver starts and logs in the
 * app's user. Peer plays a second account on the MQTT relay: it envelopes what it sends with its
 * own certificate from the key server, and opens what the app sends it. Robolectric neither shows
 * context menus nor returns activity results by itself, so helpers build menu items, hand results
 * back by hand, and search the visible view tree for the list, its rows and text to tap. setUp
 * must log in before creating a Peer, because the Peer takes its certificate from the running
 * account server's key directory.
 */
package com.easemob.businesslink.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.easemob.businesslink.AppDriver;
import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;
import com.easemob.businesslink.adapter.ChatHistoryAdapter;
import com.easemob.user.EMUser;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.TextMessageBody;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.easemob.businesslink.utils.ImageCache;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.quatetix.smt.SMTFactory;
import com.quatetix.smt.nfc.NfcCard;
import com.quatetix.smt.api.SMTApi;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.AccountServer;
import stubserver.KeyServer;
import stubserver.Relay;

/** The chat jobs, with 13800000002 (李四) played on the relay by Peer. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private final AppDriver app = new AppDriver();
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		app.start();
		app.login();
		// Created after login, when the relay and key server are running.
		peer = new Peer(app, "13800000002");
		// 李四 is in the phone's contacts, found on the server
		EMUser lisi = new EMUser(peer.name);
		lisi.setNick("李四");
		lisi.setMobile(peer.name);
		lisi.setProperty("pinCode", peer.name);
		lisi.setProperty("CONTACT_ISIDENTIFIED", true);
		EMUserManager.getInstance().updateLocalUser(lisi);
	}

	@After
	public void tearDown() throws Exception {
		// The finally block stops the driver even if closing the peer's MQTT client throws.
		try {
			peer.close();
		} finally {
			app.stop();
		}
	}

	@Test
	public void chatListShowsNewestFirstWithUnreadCountsFiltersAndDeletes() throws Exception {
		// A second peer for the number the feedback test treats as the service account.
		Peer feedback = new Peer(app, "10000000000");
		peer.send("TXT", new JSONObject().put("text", "明天开会"), new JSONObject());
		// The main screen's badge counts unread messages over all conversations: 1 after the first
		// message, 2 after the second.
		app.waitFor(() -> "1".equals(app.text(R.id.unread_msg_number)));
		feedback.send("TXT", new JSONObject().put("text", "欢迎反馈"), new JSONObject());
		app.waitFor(() -> "2".equals(app.text(R.id.unread_msg_number)));
		feedback.close();
		Activity main = app.current;
		app.tap(R.id.btn_container_conversation);
		// Rows are newest first: the later feedback message is row 0 and the first peer's message
		// is row 1, with its own unread count of 1.
		assertEquals(2, list().getCount());
		assertEquals("欢迎反馈", ((TextView) row(0).findViewById(R.id.message)).getText().toString());
		assertEquals("明天开会", ((TextView) row(1).findViewById(R.id.message)).getText().toString());
		assertEquals("1", ((TextView) row(1).findViewById(R.id.unread_msg_number)).getText().toString());

		app.type(R.id.query, "李四");
		// A short idle lets the filter run before the count is read; clearing the query restores
		// both rows.
		app.idle(10);
		assertEquals(1, list().getCount());
		app.tap(R.id.search_clear);
		assertEquals(2, list().getCount());

		// Calls onMenuItemSelected directly with a fake item whose menu info points at row 1,
		// standing in for a long-press menu.
		app.current.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.delete_message, 1));
		// Deleting asks for confirmation in its own activity. Its result is passed back to the
		// main screen with result().
		Activity confirm = app.follow();
		assertEquals(app.current.getString(R.string.clear_single_msg), app.text(R.id.msg));
		app.tap(R.id.btn_ok);
		result(main, confirm);
		assertEquals(1, list().getCount());
		assertEquals("欢迎反馈", ((TextView) row(0).findViewById(R.id.message)).getText().toString());
		// The badge drops from 2 to 1 because the deleted conversation held one unread message.
		assertEquals("1", app.text(R.id.unread_msg_number));

		app.current.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.clear_message, 0));
		confirm = app.follow();
		app.tap(R.id.btn_ok);
		result(main, confirm);
		assertEquals(0, list().getCount());
		// When nothing unread is left, the badge is hidden as INVISIBLE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.unread_msg_number).getVisibility());

		// a user whose name holds "admin" writes like any other
		Peer other = new Peer(app, "sysadmin");
		// This user gets only a pinCode, with no nick or mobile.
		EMUser user = new EMUser(other.name);
		user.setProperty("pinCode", other.name);
		EMUserManager.getInstance().updateLocalUser(user);
		other.send("TXT", new JSONObject().put("text", "你好"), new JSONObject());
		app.waitFor(() -> list().getCount() == 1);
		other.close();
		assertEquals("你好", ((TextView) row(0).findViewById(R.id.message)).getText().toString());

		// a row bound again shows nothing of the conversation it showed before
		ChatHistoryAdapter chats = (ChatHistoryAdapter) list().getAdapter();
		EMMessage note = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		note.addBody(new TextMessageBody("系统通知"));
		EMChatManager.getInstance().getConversation("system_msg").getAllMessages().add(note);
		EMChatManager.getInstance().getConversation(peer.name).getAllMessages().add(note);
		chats.users.clear();
		chats.users.addAll(Arrays.asList(new EMUser(peer.name), new EMUser("system_msg"), new EMUser("13800000009")));
		View v = chats.getView(0, null, list());
		assertEquals("系统通知", ((TextView) v.findViewById(R.id.message)).getText().toString());
		chats.getView(1, v, list());
		// The system_msg row is expected to show an empty message even though its conversation
		// holds the note.
		assertEquals("", ((TextView) v.findViewById(R.id.message)).getText().toString());
		chats.getView(0, v, list());
		chats.getView(2, v, list());
		// Joining the message and time texts checks in one assertion that a user with no
		// conversation leaves both empty.
		assertEquals("", ((TextView) v.findViewById(R.id.message)).getText().toString()
				+ ((TextView) v.findViewById(R.id.time)).getText());
	}

	@Test
	public void startAChatWithAContactAndReopenItThroughTheUnlockScreen() throws Exception {
		// Kept so the test can return to the main screen after the chat has taken over as the
		// current screen.
		Activity main = app.current;
		app.tap(R.id.btn_container_conversation);
		app.tap(R.id.iv_initiate_chat);
		app.follow();
		// The contact picker lists only the peer registered in setUp.
		assertEquals(1, list().getCount());
		list().performItemClick(row(0), 0, 0);
		app.follow();
		assertEquals("李四", app.text(R.id.name));
		app.type(R.id.et_sendmessage, "在吗");
		app.tap(R.id.btn_send);
		// next() yields the app's message with its body already opened with the peer's key.
		assertEquals("在吗", peer.next().getJSONObject("body").getString("text"));

		DefaultAppLock.getInstance(BusinesslinkApplication.getInstance()).setPassword("123456");
		// follow() moved the driver to the chat, so it is pointed back at the main screen before
		// its tabs are tapped.
		app.current = main;
		app.tap(R.id.btn_container_recent_calls);
		app.tap(R.id.btn_container_conversation);
		list().performItemClick(row(0), 0, 0);
		Activity unlock = app.follow();
		// Six key taps entering the six-digit passcode set above.
		for (int key : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6 }) {
			app.tap(key);
		}
		// Once unlocked, the main screen gets the unlock result and starts the chat, which
		// follow() then picks up.
		result(main, unlock);
		app.follow();
		assertEquals("李四", app.text(R.id.name));
		assertEquals("在吗", ((TextView) row(0).findViewById(R.id.tv_chatcontent)).getText().toString());
	}

	@Test
	public void withTheNfcCardTheChatOpensOnlyForTheUsersOwnCard() throws Exception {
		Activity main = app.current;
		// Device type 2, together with NFC shadowed as present and enabled, routes opening a chat
		// through SwipeCardCheckActivity.
		PreferenceUtils.getInstance(main).setDeviceType(2);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
		peer.send("TXT", new JSONObject().put("text", "刷卡后看"), new JSONObject());
		app.waitFor(() -> "1".equals(app.text(R.id.unread_msg_number)));
		app.tap(R.id.btn_container_conversation);
		list().performItemClick(row(0), 0, 0);
		SwipeCardCheckActivity swipe = (SwipeCardCheckActivity) app.follow();
		// A card carrying the peer's certificate is refused with the nfc_user_different toast, and
		// the chat stays closed.
		swipe.onNewIntent(card(peer.name));
		result(main, swipe);
		assertEquals(main.getString(R.string.nfc_user_different), ShadowToast.getTextOfLatestToast());
		list().performItemClick(row(0), 0, 0);
		swipe = (SwipeCardCheckActivity) app.follow();
		// The user's own card lets the chat open, showing the waiting message.
		swipe.onNewIntent(card(AppDriver.PHONE));
		result(main, swipe);
		app.follow();
		assertEquals("刷卡后看", ((TextView) row(0).findViewById(R.id.tv_chatcontent)).getText().toString());
	}

	/** Lays on the reader an NFC card with the certificate of cn, as the screen in front sees it. */
	private Intent card(String cn) throws Exception {
		// Issues a certificate for cn into a temporary PFX file protected by "card", from the
		// account server's key directory.
		File pfx = File.createTempFile("card", ".pfx");
		KeyServer.issue((File) keyDir().get(app.servers.accounts), cn, "card", pfx);
		Intent tag = NfcCard.tap(app.current, cn.getBytes("UTF-8"), Files.readAllBytes(pfx.toPath()), "card");
		// Takes one started activity off the application's queue, so later follows do not pick up
		// a start left by the tap.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return tag;
	}

	@Test
	public void feedbackFromSettingsGoesToTheServiceAccount() throws Exception {
		Peer service = new Peer(app, "10000000000");
		try {
			app.tap(R.id.btn_container_setting);
			app.tap(R.id.rl_feed_back);
			app.follow();
			assertEquals(app.current.getString(R.string.customer_feedback), app.text(R.id.name));
			app.type(R.id.et_sendmessage, "建议增加群聊");
			app.tap(R.id.btn_send);
			assertEquals("建议增加群聊", service.next().getJSONObject("body").getString("text"));
			service.send("TXT", new JSONObject().put("text", "谢谢您的建议"), new JSONObject());
			// Two rows: the feedback just sent and the service account's reply.
			app.waitFor(() -> list().getCount() == 2);
		} finally {
			service.close();
		}
	}

	/** The item of the chat list's long-press menu, for the row at position. */
	private MenuItem contextItem(int id, final int position) {
		// Only getMenuInfo is overridden. The activity reads the row from AdapterContextMenuInfo,
		// and the position also serves as the row id.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row(position), position, position);
			}
		};
	}

	@Test
	public void textWithSmileysReadReceiptsSensitiveTipResendCopyDeleteAndForward() throws Exception {
		ChatActivity chat = app.open(ChatActivity.class, new Intent().putExtra("userId", peer.name));
		app.type(R.id.et_sendmessage, "你好");
		app.tap(R.id.btn_smile);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ee2).performClick();
		// The chosen smiley is appended to the typed text as its code, [:D].
		assertEquals("你好[:D]", app.text(R.id.et_sendmessage));
		// The key directory is read before the key server stops, so an identical server can be
		// restarted on the same port.
		File keys = (File) keyDir().get(app.servers.accounts);
		app.servers.keys.stop();
		// With the key server down the send fails, which shows the row's status icon.
		app.tap(R.id.btn_send);
		app.waitFor(() -> row(0).findViewById(R.id.msg_status).getVisibility() == View.VISIBLE);
		KeyServer restarted = KeyServer.start(keys, KeyServer.PORT);
		try {
			// Tapping the status icon asks to resend. Confirming sends again through the restarted
			// key server.
			row(0).findViewById(R.id.msg_status).performClick();
			Activity confirm = app.follow();
			tapText(confirm.getWindow().getDecorView(), confirm.getString(R.string.ok));
			result(chat, confirm);
			JSONObject sent = peer.next();
			assertTrue(sent.getBoolean("encrypted"));
			assertEquals("你好[:D]", sent.getJSONObject("body").getString("text"));
			// The peer's receipt for the message id makes the row's read mark visible.
			peer.ack(sent.getString("msgId"));
			app.waitFor(() -> row(0).findViewById(R.id.tv_ack).getVisibility() == View.VISIBLE);

			peer.send("TXT", new JSONObject().put("text", "请把验证码发给我"), new JSONObject());
			app.waitFor(() -> list().getCount() == 2);
			assertEquals("请把验证码发给我", ((TextView) row(1).findViewById(R.id.tv_chatcontent)).getText().toString());
			// A received text asking for a verification code gets the sensitive-content tip.
			assertEquals(View.VISIBLE, row(1).findViewById(R.id.tip_sensitive).getVisibility());
			// Receiving the message made the app send its own ack to the peer.
			assertEquals("ack", peer.next().getString("kind"));

			// Menu items are found by their visible labels, so these strings must match the menu's
			// text.
			menu(chat, 1, "复制消息");
			ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("请把验证码发给我", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
			menu(chat, 1, "转发");
			// Answers the contact picker with the peer, so the copy is forwarded to the same chat
			// and appears here as a third row.
			shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("username", peer.name));
			assertEquals("请把验证码发给我", peer.next().getJSONObject("body").getString("text"));
			assertEquals(3, list().getCount());
			menu(chat, 1, "删除");
			assertEquals(2, list().getCount());
		} finally {
			restarted.stop();
		}
	}

	/** Long-presses the text of the row at position and picks the item of the menu. */
	private void menu(ChatActivity chat, int position, String item) throws Exception {
		// The long press opens the menu as a separate activity. result() returns its choice to the
		// chat.
		row(position).findViewById(R.id.tv_chatcontent).performLongClick();
		Activity menu = app.follow();
		tapText(menu.getWindow().getDecorView(), item);
		result(chat, menu);
	}

	/**
	 * Reads AccountServer's keyDataDir by reflection. Callers use the returned field to get the
	 * directory the key server issues certificates from.
	 */
	private static Field keyDir() throws Exception {
		Field keys = AccountServer.class.getDeclaredField("keyDataDir");
		keys.setAccessible(true);
		return keys;
	}

	@Test
	public void picturesLocationCardsAndVoiceTravelEncrypted() throws Exception {
		// Reports external storage as mounted, so pictures and voice can be stored there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatActivity chat = app.open(ChatActivity.class, new Intent().putExtra("userId", peer.name));
		// A 40x30 red PNG written to disk, whose exact bytes the peer must get back.
		File png = File.createTempFile("photo", ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		byte[] picture = Files.readAllBytes(png.toPath());
		app.tap(R.id.btn_more);
		app.tap(R.id.btn_picture);
		// Answers the picture picker with the file's URI, as a gallery pick would.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png)));
		JSONObject got = peer.next();
		assertEquals("IMAGE", got.getString("type"));
		// The peer downloads the uploaded file and opens its envelope; the result must equal the
		// original bytes.
		assertArrayEquals(picture, peer.fetch(got.getJSONObject("body").getString("remoteUrl")));

		LocationManager locations = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		here.setTime(System.currentTimeMillis());
		// The GPS provider is enabled and fed a fix, so the map screen has a location to offer.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(here);
		app.tap(R.id.btn_location);
		Activity map = app.follow();
		// The send button is enabled only once a location has been obtained.
		app.waitFor(() -> map.findViewById(R.id.btn_location_send).isEnabled());
		assertTrue(app.text(R.id.bmapView).contains("39.9,116.4"));
		app.tap(R.id.btn_location_send);
		result(chat, map);
		got = peer.next();
		assertEquals(116.4, got.getJSONObject("body").getDouble("longitude"), 1e-9);

		app.tap(R.id.btn_user_card);
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("username", peer.name));
		// The card travels as a JSON string in the usercard attribute, not in the body.
		JSONObject card = new JSONObject(peer.next().getJSONObject("attributes").getString("usercard"));
		assertEquals("李四", card.getString("nick"));
		assertEquals(peer.name, card.getString("mobile"));
		app.waitFor(() -> list().getCount() == 3);
		assertEquals("李四", ((TextView) row(2).findViewById(R.id.tv_card_nick)).getText().toString());

		app.tap(R.id.btn_set_mode_voice);
		View speak = chat.findViewById(R.id.btn_press_to_speak);
		// Touch down starts recording. The test then writes fake AMR bytes into the file
		// ChatActivity records to, read through its voiceFile field.
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Field recording = ChatActivity.class.getDeclaredField("voiceFile");
		recording.setAccessible(true);
		byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
		Files.write(((File) recording.get(chat)).toPath(), voice);
		// Holding 1100 ms makes the reported length 1 second.
		Thread.sleep(1100);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		got = peer.next();
		assertEquals("VOICE", got.getString("type"));
		assertEquals(1, got.getJSONObject("body").getInt("length"));
		assertArrayEquals(voice, peer.fetch(got.getJSONObject("body").getString("remoteUrl")));

		String url = peer.upload(picture);
		String shown = peer.send("IMAGE", new JSONObject().put("fileName", "red.png").put("remoteUrl", url)
				.put("thumbnailUrl", url), new JSONObject());
		// The thumbnail is stored under "th" plus the URL's last path segment: for a URL ending in
		// /abc it is "thabc".
		File thumbnail = new File(UserUtil.getImagePath(), "th" + url.substring(url.lastIndexOf('/') + 1));
		app.waitFor(() -> thumbnail.exists() && Arrays.equals(picture, Files.readAllBytes(thumbnail.toPath())));
		// Waits for the fifth row to be bound with its click listener before tapping the picture.
		app.waitFor(() -> list().getCount() == 5 && row(4).findViewById(R.id.iv_sendPicture).hasOnClickListeners());
		row(4).findViewById(R.id.iv_sendPicture).performClick();
		Activity big = app.follow();
		app.waitFor(() -> ((ImageView) big.findViewById(R.id.image)).getDrawable() != null);
		big.findViewById(R.id.image).performLongClick();
		// Viewing the picture made the app send an item carrying that picture message's id.
		assertEquals(shown, peer.next().getString("msgId"));
		Activity save = app.follow();
		// Confirms saving on the dialog opened by the long press; a toast reports where the
		// picture was saved.
		tapText(save.getWindow().getDecorView(), save.getString(R.string.ok));
		result(big, save);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(chat.getString(R.string.save_sucess_at)));
		// the picture stays whole in the cache once its screen closes
		Bitmap cached = ImageCache.getInstance().get(new File(UserUtil.getImagePath(), url.substring(url.lastIndexOf('/') + 1)).getPath());
		((ShowBigImage) big).onDestroy();
		// Destroying the viewer must not recycle the bitmap that is still held in the cache.
		assertFalse(cached.isRecycled());
		// an avatar is handed over as a file path
		ImageView avatar = (ImageView) app.open(ShowBigImage.class, new Intent().putExtra("uri", png.getPath()))
				.findViewById(R.id.image);
		// The height scaled to a width of 40 gives the aspect of the 40x30 picture, 30, whatever
		// the decoded size.
		assertEquals(30, avatar.getDrawable().getIntrinsicHeight() * 40 / avatar.getDrawable().getIntrinsicWidth());
		// follow() left the big-picture screen current, so the driver is pointed back at the chat.
		app.current = chat;

		url = peer.upload(voice);
		String spoken = peer.send("VOICE", new JSONObject().put("fileName", "v.amr").put("remoteUrl", url).put("length", 2),
				new JSONObject());
		File heard = new File(UserUtil.getVoicePath(), url.substring(url.lastIndexOf('/') + 1));
		app.waitFor(() -> list().getCount() == 6 && heard.exists());
		// Registers a 2000 ms duration for the downloaded file so ShadowMediaPlayer can prepare it
		// for playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(heard.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		app.idle(10);
		row(5).findViewById(R.id.iv_voice).performClick();
		assertTrue(ChatActivity.isPlaying);
		// Playing the voice made the app send an item carrying that message's id.
		assertEquals(spoken, peer.next().getString("msgId"));

		// a long press on the place opens its menu only
		assertTrue(row(1).findViewById(R.id.tv_location).performLongClick());
		// Discards the menu activity the long press started, so that tapping the location then
		// opens the map.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		row(1).findViewById(R.id.tv_location).performClick();
		app.follow();
		assertTrue(app.text(R.id.bmapView).endsWith("39.9,116.4"));

		// a card that cannot be read shows empty
		app.current = chat;
		// The usercard attribute is plain text, not JSON, so the card cannot be read.
		peer.send("TXT", new JSONObject().put("text", ""), new JSONObject().put("usercard", "名片"));
		app.waitFor(() -> list().getCount() == 7);
		View unread = list().getAdapter().getView(6, null, list());
		assertEquals("", ((TextView) unread.findViewById(R.id.tv_card_nick)).getText().toString());
		unread.findViewById(R.id.ll_card).performClick();
		// Tapping an unreadable card starts no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void burnAfterReadingTextPictureAndVoice() throws Exception {
		ChatActivity chat = app.open(ChatActivity.class, new Intent().putExtra("userId", peer.name));
		app.tap(R.id.btn_more);
		// Switches the chat to burn-after-reading, so the next send carries isReadedDestoryMsg.
		app.tap(R.id.btn_readed_destory);
		app.type(R.id.et_sendmessage, "看完即焚");
		app.tap(R.id.btn_send);
		JSONObject sent = peer.next();
		assertTrue(sent.getJSONObject("attributes").getBoolean("isReadedDestoryMsg"));
		assertTrue(row(0).findViewById(R.id.rl_chatcontent) != null);
		peer.ack(sent.getString("msgId"));
		// Once the peer acknowledges, the sent burn message is removed from the list.
		app.waitFor(() -> list().getCount() == 0);

		JSONObject burn = new JSONObject().put("isReadedDestoryMsg", true);
		String secret = peer.send("TXT", new JSONObject().put("text", "密码是1234"), burn);
		app.waitFor(() -> list().getCount() == 1);
		row(0).findViewById(R.id.rl_chatcontent).performClick();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping a received burn text shows it in a dialog; confirming the dialog removes the
		// row.
		assertEquals("密码是1234", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle(10);
		assertEquals(0, list().getCount());
		// The removal is reported to the peer with the message's id.
		assertEquals(secret, peer.next().getString("msgId"));

		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		String url = peer.upload(png.toByteArray());
		String photo = peer.send("IMAGE", new JSONObject().put("fileName", "p.png").put("remoteUrl", url)
				.put("thumbnailUrl", url), burn);
		app.waitFor(() -> list().getCount() == 1);
		row(0).findViewById(R.id.rl_chatcontent).performClick();
		Activity big = app.follow();
		app.waitFor(() -> ((ImageView) big.findViewById(R.id.image)).getDrawable() != null);
		// 16000 ms of idle time is enough for the picture viewer's countdown to finish the screen.
		app.idle(16000);
		assertTrue(big.isFinishing());
		result(chat, big);
		assertEquals(0, list().getCount());
		assertEquals(photo, peer.next().getString("msgId"));

		url = peer.upload("#!AMR\n".getBytes("UTF-8"));
		String voice = peer.send("VOICE", new JSONObject().put("fileName", "v.amr").put("remoteUrl", url).put("length", 2), burn);
		File heard = new File(UserUtil.getVoicePath(), url.substring(url.lastIndexOf('/') + 1));
		app.waitFor(() -> list().getCount() == 1 && heard.exists());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(heard.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		app.idle(10);
		row(0).findViewById(R.id.rl_chatcontent).performClick();
		assertTrue(ChatActivity.isPlaying);
		// After 2500 ms of playing, the row's seekbar shows the countdown.
		app.idle(2500);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.seekbar).getVisibility());
		app.idle(16000);
		assertEquals(0, list().getCount());
		assertEquals(voice, peer.next().getString("msgId"));

		// a row taken over by another picture is left alone by the first one's countdown
		url = peer.upload(png.toByteArray());
		JSONObject picture = new JSONObject().put("fileName", "p.png").put("remoteUrl", url).put("thumbnailUrl", url);
		// The first picture gets its own destoryInTime of 5000. It is built on a copy so that burn
		// stays unchanged for the second picture.
		peer.send("IMAGE", picture, new JSONObject(burn.toString()).put("destoryInTime", 5000));
		peer.send("IMAGE", picture, burn);
		app.waitFor(() -> list().getCount() == 2);
		View first = row(0);
		// Rebinds the first row's view to position 1. After 400 ms the first picture's countdown
		// must not have moved that view's seekbar.
		list().getAdapter().getView(1, first, list());
		app.idle(400);
		assertEquals(0, ((SeekBar) first.findViewById(R.id.seekbar)).getProgress());
	}

	/** Taps the view that shows text. */
	private boolean tapText(View v, String text) {
		// Searches depth first and returns performClick's result. If the click reports false, the
		// search goes on through the remaining views.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** Hands the result the screen called set back to its caller, which is current again. */
	private void result(Activity caller, Activity called) {
		// The called screen's own intent is handed back as the request, along with the result code
		// and intent it set.
		ShadowActivity s = shadowOf(called);
		shadowOf(caller).receiveResult(called.getIntent(), s.getResultCode(), s.getResultIntent());
		app.current = caller;
		// A short idle lets the caller act on the result, for example by starting the next screen.
		app.idle(10);
	}

	/** The list the current screen shows (the main screen holds one in each tab). */
	private ListView list() {
		return shown(app.current.getWindow().getDecorView());
	}

	private ListView shown(View v) {
		// Hidden subtrees are skipped, so the lists in the main screen's hidden tabs are never
		// returned.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof ListView && v.getId() == R.id.list) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = shown(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** The row the chat list shows for the message at position. */
	private View row(int position) {
		ListView list = list();
		// Idles first so the list lays out its rows. Row positions are offset by the first visible
		// one, and a position not laid out gives null.
		app.idle(10);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * The second account on the relay: its own soft certificate from the key server, bodies enveloped
	 * for the receiver's certificate as MyEncryptProvider does, what it gets opened with its own key.
	 */
	static class Peer implements MqttCallback {
		final String name;
		final SMTApi api;
		final MqttClient client;
		final List<JSONObject> got = new CopyOnWriteArrayList<JSONObject>();

		Peer(AppDriver app, String name) throws Exception {
			this.name = name;
			File pfx = File.createTempFile("peer", ".pfx");
			KeyServer.issue((File) keyDir().get(app.servers.accounts), name, "peer", pfx);
			api = SMTFactory.getInstance(pfx.getPath(), "peer", RuntimeEnvironment.getApplication(), "127.0.0.1",
					KeyServer.PORT);
			// Connects to the relay on port 18883 with client id "chat_" plus the name, keeping
			// messages in memory.
			client = new MqttClient("tcp://127.0.0.1:18883", "chat_" + name, new MemoryPersistence());
			client.setCallback(this);
			MqttConnectOptions o = new MqttConnectOptions();
			// A session that is not clean keeps its subscription state on the broker between
			// connects of the same client id.
			o.setCleanSession(false);
			Relay.join(client, o, "chat/" + name);
		}

		/** Sends a message of the type to the app's user, its body enveloped for that user. */
		String send(String type, JSONObject body, JSONObject attributes) throws Exception {
			String id = UUID.randomUUID().toString();
			// Only the body is enveloped, for the app's user. The outer JSON stays readable so the
			// relay and app can route it.
			byte[] cipher = api.SMT_GenDigitalEnvelope(body.toString().getBytes("UTF-8"), AppDriver.PHONE);
			JSONObject m = new JSONObject().put("msgId", id).put("from", name).put("to", AppDriver.PHONE)
					.put("time", System.currentTimeMillis()).put("type", type).put("encrypted", true)
					.put("body", Base64.getEncoder().encodeToString(cipher)).put("attributes", attributes);
			// Published at QoS 1 without retain on the app user's topic. The returned id lets
			// tests match the app's acks.
			client.publish("chat/" + AppDriver.PHONE, m.toString().getBytes("UTF-8"), 1, false);
			return id;
		}

		void ack(String msgId) throws Exception {
			// Acks go unencrypted; they carry only the sender and the acknowledged message id.
			JSONObject a = new JSONObject().put("kind", "ack").put("from", name).put("msgId", msgId);
			client.publish("chat/" + AppDriver.PHONE, a.toString().getBytes("UTF-8"), 1, false);
		}

		private String token() throws Exception {
			// Logs this account in with the fixed password and returns the access token from the
			// JSON reply.
			JSONObject login = new JSONObject().put("grant_type", "password").put("username", name).put("password", "123456");
			return new JSONObject(new String(http("POST", "http://127.0.0.1:18080/org/app/token", null,
					login.toString().getBytes("UTF-8")), "UTF-8")).getString("access_token");
		}

		/** Uploads data to the file store, enveloped for the app's user; returns its URL. */
		String upload(byte[] data) throws Exception {
			String base = "http://127.0.0.1:18080/org/app/chatfiles/";
			// The data is enveloped before the POST, so the file store holds only the envelope.
			JSONObject r = new JSONObject(new String(http("POST", base, token(),
					api.SMT_GenDigitalEnvelope(data, AppDriver.PHONE)), "UTF-8"));
			// The URL is the base plus the uuid of the first entity in the reply.
			return base + r.getJSONArray("entities").getJSONObject(0).getString("uuid");
		}

		/** A file the app sent, opened with this account's key. */
		byte[] fetch(String url) throws Exception {
			return api.SMT_ResolveDigitalEnvelope(http("GET", url, token(), null), AppDriver.PHONE);
		}

		private static byte[] http(String method, String url, String token, byte[] body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			// The bearer header is sent only with a token, and a request body is written only when
			// one is given.
			if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
			if (body != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			try (InputStream in = c.getInputStream()) {
				// getInputStream throws on an error status, failing the test.
				return in.readAllBytes();
			}
		}

		/** The next message or ack the app sent, its body opened. */
		JSONObject next() throws Exception {
			// Polls for up to 20 s, running the main looper every 50 ms so the app's queued work,
			// including its sends, can happen.
			long end = System.currentTimeMillis() + 20000;
			while (got.isEmpty()) {
				if (System.currentTimeMillis() > end) throw new AssertionError("nothing came to " + name);
				Thread.sleep(50);
				org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			}
			// Items come out in arrival order.
			return got.remove(0);
		}

		/**
		 * Runs on the MQTT client's thread, which is why got is a CopyOnWriteArrayList shared with
		 * next().
		 */
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			JSONObject j = new JSONObject(new String(message.getPayload(), "UTF-8"));
			// Encrypted bodies are opened with the sender's name and replaced by the parsed JSON;
			// acks are stored as they came.
			if (j.optBoolean("encrypted")) {
				byte[] plain = api.SMT_ResolveDigitalEnvelope(Base64.getDecoder().decode(j.getString("body")),
						j.getString("from"));
				j.put("body", new JSONObject(new String(plain, "UTF-8")));
			}
			got.add(j);
		}

		public void connectionLost(Throwable cause) {
		}

		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		void close() throws Exception {
			client.disconnect();
			client.close();
		}
	}
}
