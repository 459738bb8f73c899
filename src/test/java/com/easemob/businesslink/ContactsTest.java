/*
 * Drives the contact tab end to end through AppDriver, with PhoneBook registered as the device's
 * address book so that refreshing and importing read its rows. Tests build their state by real
 * taps, and openLisi logs in, refreshes from the phone and opens the details of 13800000002,
 * caching the contact tab in main. follow records the intent the current screen started before
 * opening it. back hands that intent, with the child's result code and data, to the caller, as
 * Android delivers onActivityResult. Dialog-style screens are closed by calling their ok or save
 * methods directly.
 */
package com.easemob.businesslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.easemob.businesslink.activity.ChatActivity;
import com.easemob.businesslink.activity.ContactDetailsActivity;
import com.easemob.businesslink.activity.DialpadQueryContactActivity;
import com.easemob.businesslink.activity.GroupsActivity;
import com.easemob.businesslink.activity.NewContactActivity;
import com.easemob.businesslink.activity.PickContactActivity;
import com.easemob.businesslink.manager.BussinessLinekManager;
import com.easemob.businesslink.activity.PickContactFromPhoneActivity;
import com.almefen.voip.CallOutForSDCardActivity;
import com.easemob.businesslink.fragment.ContactListFragment;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserDB;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The contact and group screens, from the main screen's contact tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	final AppDriver app = new AppDriver();
	final PhoneBook phone = new PhoneBook();

	@Before
	public void start() throws Exception {
		app.start();
		// Registered after app.start, so from here on every contacts query the app makes is
		// answered by PhoneBook.query, and a test can flip denied.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, phone);
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void refreshFindsPhoneContactsOnTheServerAndImportAddsTheOthers() throws Exception {
		// This number carries spaces, yet the details screen later shows 13800000002, so the
		// refresh matches contacts by their digits.
		phone.add("李四", "138 0000 0002");
		phone.add("王五", "13900000009");
		app.login();
		app.tap(R.id.btn_container_address_list);
		final Activity contacts = app.current;
		// Only the first phone number comes back as a known user, and it is listed under header L.
		popup(R.id.refresh_contact);
		app.waitFor(() -> app.screen().contains("[L] [李四]"));
		// A second refresh straight after is refused with the interval toast.
		popup(R.id.refresh_contact);
		assertEquals(contacts.getString(R.string.intervals_of_90_seconds), ShadowToast.getTextOfLatestToast());

		// The import picker lists only phone contacts not yet in the list, so one row remains:
		// 13900000009.
		popup(R.id.import_from_contact_list);
		assertTrue(follow() instanceof PickContactFromPhoneActivity);
		final ListView list = (ListView) app.current.findViewById(R.id.list);
		app.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		((PickContactFromPhoneActivity) app.current).save(null);
		// Saving runs in the background, so the user store is polled; the contact tab is then made
		// current again to read its list.
		app.waitFor(() -> EMUserManager.getInstance().hasUser("13900000009"));
		app.current = contacts;
		app.waitFor(() -> app.screen().contains("[W] [王五]"));

		// with no users in the store the list still holds the secretary
		Field store = EMUserManager.class.getDeclaredField("allUsers");
		store.setAccessible(true);
		Object users = store.get(EMUserManager.getInstance());
		// allUsers is private, so reflection empties it while the change listener rebuilds the
		// list. The old map goes back straight after, so later steps still see the users.
		store.set(EMUserManager.getInstance(), null);
		ContactListFragment.changeListener.contactChanged();
		store.set(EMUserManager.getInstance(), users);
		// Lets the posted list refresh run before the screen is read.
		app.idle(10);
		assertTrue(app.screen().contains(contacts.getString(R.string.smt_secretary)));
		assertFalse(app.screen().contains("王五"));

		// without the right to read the phone's contacts, the load fails and offers to try again
		phone.denied = true;
		// With denied set, every query throws SecurityException, so the reopened picker ends in
		// the load-failure dialog.
		app.open(PickContactFromPhoneActivity.class, null);
		app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && contacts.getString(R.string.loading_fail)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void detailsEditTheContactAndKeepTheEdits() throws Exception {
		ContactDetailsActivity details = openLisi();
		assertEquals("13800000002", app.text(R.id.tv_telphone));
		edit(R.id.note_contact_layout, "阿四");
		assertEquals("阿四", app.text(R.id.tv_note));
		// The badly formed address is refused: the toast shows and the editor stays open, so edit
		// does not go back, and the next lines type a valid one and return by hand.
		edit(R.id.email_contact_layout, "bad");
		assertEquals(details.getString(R.string.email_format_error), ShadowToast.getTextOfLatestToast());
		app.type(R.id.edit_text, "li@example.com");
		app.tap(R.id.right_button);
		back(details);
		assertEquals("li@example.com", app.text(R.id.tv_email));

		// DatePicker months count from 0, so month 4 is May, and 1990, 4, 6 is shown as 1990年5月6日.
		birthday(1990, 4, 6);
		assertEquals("1990年5月6日", app.text(R.id.tv_birthday));
		// A date in the future is refused with a toast, and the shown birthday keeps its previous
		// value.
		birthday(2999, 0, 1);
		assertEquals(details.getString(R.string.birthday_cannot_choose), ShadowToast.getTextOfLatestToast());
		assertEquals("1990年5月6日", app.text(R.id.tv_birthday));

		// Private mode must be confirmed in a dialog, after which the switch shows as on.
		app.tap(R.id.private_contant_layout);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(details.findViewById(R.id.iv_switch_on).isShown());
		// Reads the database rather than the in-memory manager, proving the edits were written
		// through. The expected header is A, whereas the list filed the contact under L before the
		// note was set.
		EMUser stored = EMUserDB.getInstance().loadAllUsers().get("13800000002");
		assertEquals("阿四", stored.getStringProperty("CONTACT_NOTE", null));
		assertEquals("li@example.com", stored.getEmail());
		assertTrue(stored.getBoolProperty("CONTACT_ISPRIVATE", false));
		assertEquals("A", stored.getHeader());
	}

	/**
	 * Month is 0-based, as DatePicker takes it.
	 */
	private void birthday(int year, int month, int day) {
		app.tap(R.id.birthday_layout);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs posted work so the text view and any toast are updated before the caller checks
		// them.
		app.idle(0);
	}

	@Test
	public void detailsForwardTheCardCallChatAndDelete() throws Exception {
		ContactDetailsActivity details = openLisi();
		// Forwarding picks the first chat target, confirms on the app's own AlertDialog screen,
		// and then the details screen starts ChatActivity with the card's number in
		// forward_card_id.
		app.tap(R.id.forward_contact_layout);
		ListView list = (ListView) follow().findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		back(details);
		follow();
		((com.easemob.businesslink.activity.AlertDialog) app.current).ok(null);
		back(details);
		Intent chat = next();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13800000002", chat.getStringExtra("forward_card_id"));

		// a contact not yet identified is looked up on the server before the call
		EMUser lisi = EMUserManager.getInstance().getUserByName("13800000002");
		lisi.setProperty("CONTACT_ISIDENTIFIED", false);
		EMUserManager.getInstance().updateLocalUser(lisi);
		details = openLisi();
		app.tap(R.id.linearlayout_callphone);
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(CallOutForSDCardActivity.class.getName(), next().getComponent().getClassName());
		app.tap(R.id.linearlayout_chat);
		assertEquals("13800000002", next().getStringExtra("userId"));

		// Deleting asks for confirmation, finishes the details screen and removes the user; main
		// is the tab cached by openLisi.
		app.tap(R.id.delete_contact_layout);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(details.isFinishing());
		assertFalse(EMUserManager.getInstance().hasUser("13800000002"));
		app.current = main;
		assertFalse(app.screen().contains("李四"));
	}

	@Test
	public void aReceivedCardIsSavedWithTheServersDetails() throws Exception {
		// A received card arrives as JSON in usercard with receive set. The bottom buttons are
		// hidden and the right button saves it, and the card's nick gives way to the one the
		// server holds.
		app.login();
		app.open(ContactDetailsActivity.class, new Intent().putExtra("usercard", "{\"mobile\":\"13800000002\",\"nick\":\"小李\"}")
				.putExtra("receive", true));
		assertFalse(app.current.findViewById(R.id.ll_btn_container).isShown());
		app.tap(R.id.right_button);
		app.waitFor(() -> app.current.isFinishing());
		EMUser saved = EMUserManager.getInstance().getUserByName("13800000002");
		assertEquals("李四", saved.getNick());
		assertTrue(saved.getBoolProperty("CONTACT_ISIDENTIFIED", false));
	}

	@Test
	public void newContactChecksTheNumberAndJoinsTheList() throws Exception {
		// main is set here directly because this test does not go through openLisi.
		app.login();
		app.tap(R.id.btn_container_address_list);
		main = app.current;
		popup(R.id.tv_new_contact);
		Activity form = follow();
		assertTrue(form instanceof NewContactActivity);
		app.tap(R.id.telphone_contact_layout);
		follow();
		// A five-digit number is refused and the editor stays open; the eleven-digit one closes
		// it.
		app.type(R.id.edit_text, "12345");
		app.tap(R.id.right_button);
		assertFalse(app.current.isFinishing());
		app.type(R.id.edit_text, "13900000009");
		app.tap(R.id.right_button);
		back(form);
		app.tap(R.id.rl_nick_name);
		follow();
		app.type(R.id.edit_text, "王五");
		app.tap(R.id.right_button);
		back(form);
		// Finishing saves in the background; once the form has finished, the tab lists the new
		// contact under its header.
		app.tap(R.id.btn_finish);
		app.waitFor(() -> form.isFinishing());
		app.current = main;
		assertTrue(app.screen().contains("W] [王五]"));
	}

	@Test
	public void groupsAreCreatedRenamedFilledAndDeleted() throws Exception {
		// Used only for its setup of login, refresh and main; the details screen it opens is left
		// behind.
		openLisi();
		app.current = main;
		app.tap(R.id.iv_groups);
		GroupsActivity groups = (GroupsActivity) follow();
		app.tap(R.id.btn_add);
		// An empty name is refused, and so is one of eleven characters, for its length.
		nameGroup(groups, "");
		assertEquals(groups.getString(R.string.tip_group_name_not_null), ShadowToast.getTextOfLatestToast());
		app.tap(R.id.btn_add);
		nameGroup(groups, "一二三四五六七八九十一");
		assertEquals(groups.getString(R.string.tip_group_name_max_length), ShadowToast.getTextOfLatestToast());
		app.tap(R.id.btn_add);
		// A valid new name opens the contact picker straight away, and tapping 13800000002 there
		// adds it as a member.
		nameGroup(groups, "同事");
		ListView pick = (ListView) follow().findViewById(R.id.list);
		tapRow(pick, "13800000002");
		((PickContactActivity) app.current).save(null);
		back(groups);
		assertTrue(app.screen().contains("[同事]"));
		// A second group with an existing name is refused.
		app.tap(R.id.btn_add);
		nameGroup(groups, "同事");
		assertEquals(groups.getString(R.string.group_name_already_exists), ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) groups.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity members = follow();
		assertTrue(app.screen().contains("[同事] [L] [李四]"));
		// In the member screen the same picker toggles, so tapping a current member again removes
		// it.
		members.findViewById(R.id.iv_new_contact).performClick();
		pick = (ListView) follow().findViewById(R.id.list);
		tapRow(pick, "13800000002");
		((PickContactActivity) app.current).save(null);
		back(members);
		assertFalse(app.screen().contains("李四"));
		members.onBackPressed();
		back(groups);

		// Menu item 0 renames, with the editor filled with the current name. Item 1 deletes after
		// confirmation, leaving no group on screen or in BussinessLinekManager.
		contextMenu(list, 0);
		assertEquals("同事", app.text(R.id.edit));
		nameGroup(groups, "同学");
		assertTrue(app.screen().contains("[同学]"));
		contextMenu(list, 1);
		((com.easemob.businesslink.activity.AlertDialog) app.current).ok(null);
		back(groups);
		assertEquals(0, list.getCount());
		assertTrue(BussinessLinekManager.getGroupList(groups).isEmpty());

		// opened without a group, the picker lists the contacts and returns nothing
		app.open(PickContactActivity.class, null);
		((PickContactActivity) app.current).save(null);
		// Opened with no group, save sets no OK result, so RESULT_CANCELED stays.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(app.current).getResultCode());
	}

	/** Long-presses the first row and chooses an item of its context menu, which opens a dialog screen. */
	private void contextMenu(ListView list, int item) throws Exception {
		// Always long-presses row 0; item is only the position chosen in the menu.
		list.getChildAt(0).performLongClick();
		app.idle(0);
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(menu.getChildAt(item), item, item);
		app.idle(0);
		// Opens the screen the menu item started, so nameGroup then finds that current is no
		// longer groups.
		follow();
	}

	private void nameGroup(Activity groups, String name) throws Exception {
		// After btn_add the name screen has only been started, so it is followed first; after
		// contextMenu it is already current.
		if (app.current == groups) {
			follow();
		}
		app.type(R.id.edit, name);
		((com.easemob.businesslink.activity.AlertDialog) app.current).ok(null);
		back(groups);
	}

	@Test
	public void theDialPadFindsContactsByNumberAndAddsANewOne() throws Exception {
		openLisi();
		// Both 13800000002 and 13800000020 contain 0002, so dialing 0002 lists two rows.
		EMUserManager.getInstance().getUserByName("13800000002").setAvatorUrl("http://127.0.0.1/lisi.png");
		EMUserManager.getInstance().updateLocalUser(new EMUser("13800000020"));
		// The thumbnail is written beforehand, so the avatar loads from disk into the cache under
		// th plus the file name.
		FileOutputStream out = new FileOutputStream(UserUtil.getThumbAvatorPath("lisi.png"));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Activity dial = app.open(DialpadQueryContactActivity.class, null);
		dial("0002");
		assertTrue(app.screen().contains("[李四] [0002]"));

		// a row bound to another contact before 李四's avatar has loaded keeps that contact's picture
		app.waitFor(() -> AvatorUtils.getAvatorCache().remove("thlisi.png") != null);
		ListView tels = (ListView) dial.findViewById(R.id.list);
		// The row holding 13800000002 is found at run time, so lisi is 0 or 1 and 1 - lisi is the
		// other contact.
		int lisi = "13800000002".equals(((EMUser) tels.getItemAtPosition(0)).getUsername()) ? 0 : 1;
		View row = tels.getAdapter().getView(lisi, null, tels);
		// Rebinds the same row view to the other contact while the load is pending; once the
		// thumbnail reaches the cache, the row must not show it.
		tels.getAdapter().getView(1 - lisi, row, tels);
		app.waitFor(() -> AvatorUtils.getAvatorCache().get("thlisi.png") != null);
		assertFalse(CallsTest.shows((ImageView) row.findViewById(R.id.avatar), AvatorUtils.getAvatorCache().get("thlisi.png")));
		app.current.findViewById(R.id.deleteButton).performLongClick();
		dial("13900000009");
		// addcontact starts NewContactActivity with the dialed number in telphone and closes the
		// dial pad.
		app.tap(R.id.addcontact);
		Intent add = next();
		assertEquals(NewContactActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("13900000009", add.getStringExtra("telphone"));
		assertTrue(dial.isFinishing());
	}

	private void dial(String digits) {
		// Indexed by digit value: c - '0' turns '0'..'9' into 0..9, so only digits may be passed.
		int[] keys = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine };
		for (char c : digits.toCharArray()) {
			app.tap(keys[c - '0']);
		}
	}

	/**
	 * Null at the start of every test, since JUnit makes a new instance per test method; openLisi
	 * fills it once.
	 */
	Activity main;

	/** Logs in, refreshes the contacts from the phone's 李四 and opens his details. */
	private ContactDetailsActivity openLisi() throws Exception {
		// Only the first call sets up the phone, login and refresh; later calls reopen the details
		// from the cached tab.
		if (main == null) {
			phone.add("李四", "138 0000 0002");
			app.login();
			app.tap(R.id.btn_container_address_list);
			main = app.current;
			popup(R.id.refresh_contact);
			app.waitFor(() -> app.screen().contains("李四"));
		}
		app.current = main;
		tapRow((ListView) main.findViewById(R.id.list), "13800000002");
		return (ContactDetailsActivity) follow();
	}

	private void tapRow(ListView list, String username) {
		// Clicks every row whose username matches, through the child view at that position.
		for (int i = 0; i < list.getCount(); i++) {
			if (((EMUser) list.getItemAtPosition(i)).getUsername().equals(username)) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
	}

	/** Taps a row that opens the one-value editor, and types the value there. */
	private void edit(int row, String value) throws Exception {
		// Taken before the tap, because follow changes app.current.
		Activity caller = app.current;
		app.tap(row);
		follow();
		app.type(R.id.edit_text, value);
		app.tap(R.id.right_button);
		// When the value is refused the editor stays open, no result is handed back, and current
		// stays on the editor.
		if (app.current.isFinishing()) {
			back(caller);
		}
	}

	/**
	 * Maps each caller to the intent it started, so back can return the same intent to
	 * receiveResult; entries are removed as they are used.
	 */
	final Map<Activity, Intent> started = new HashMap<Activity, Intent>();

	/** Opens the screen the current one started, remembering who started it. */
	private Activity follow() throws Exception {
		Activity caller = app.current;
		// peek leaves the intent queued for app.follow to open.
		started.put(caller, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		return app.follow();
	}

	/** The next screen the app started, not opened. */
	private Intent next() {
		// get consumes the intent, so each started screen is checked once and the queue moves on.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The screen that started the current one gets its result back, as Android hands it on. */
	private void back(Activity caller) {
		// The caller gets the remembered intent together with the child's result code and data.
		shadowOf(caller).receiveResult(started.remove(caller), shadowOf(app.current).getResultCode(), shadowOf(app.current).getResultIntent());
		app.current = caller;
		// Lets the work that onActivityResult posts run before the caller is checked.
		app.idle(100);
	}

	private void popup(int id) {
		// iv_new_contact opens the tab's popup, and the item is clicked inside the latest popup
		// window.
		app.tap(R.id.iv_new_contact);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
		app.idle(0);
	}

	/** The phone's contacts as ContactsContract serves them: a name and a number per raw contact. */
	static class PhoneBook extends ContentProvider {
		/**
		 * Each row holds name, number and a 1-based id taken from the count at insertion, so the
		 * first add gets "1".
		 */
		final List<String[]> rows = new ArrayList<String[]>();
		boolean denied;

		void add(String name, String number) {
			rows.add(new String[] { name, number, String.valueOf(rows.size() + 1) });
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Once denied is set, every query throws.
			if (denied) {
				throw new SecurityException("Permission Denial: reading contacts requires READ_CONTACTS");
			}
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Any requested column other than display name and number is answered with the
					// row's id.
					row[i] = projection[i].equals(Phone.DISPLAY_NAME) ? r[0] : projection[i].equals(Phone.NUMBER) ? r[1] : r[2];
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Only query is used; the other operations return empty answers.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
