package com.easemob.businesslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.easemob.businesslink.activity.NewContactActivity;
import com.easemob.businesslink.activity.PickContactFromPhoneActivity;
import com.easemob.user.EMUserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The contact and group screens, from the main screen's contact tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	final AppDriver app = new AppDriver();
	final PhoneBook phone = new PhoneBook();

	@Before
	public void start() throws Exception {
		app.start();
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, phone);
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void refreshFindsPhoneContactsOnTheServerAndImportAddsTheOthers() throws Exception {
		phone.add("李四", "138 0000 0002");
		phone.add("王五", "13900000009");
		app.login();
		app.tap(R.id.btn_container_address_list);
		final Activity main = app.current;
		popup(R.id.refresh_contact);
		app.waitFor(() -> app.screen().contains("李四"));
		popup(R.id.refresh_contact);
		assertEquals(main.getString(R.string.intervals_of_90_seconds), ShadowToast.getTextOfLatestToast());

		popup(R.id.import_from_contact_list);
		assertTrue(app.follow() instanceof PickContactFromPhoneActivity);
		final ListView list = (ListView) app.current.findViewById(R.id.list);
		app.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getCount());
		System.out.println(app.screen());
		list.performItemClick(list.getChildAt(0), 0, 0);
		((PickContactFromPhoneActivity) app.current).save(null);
		app.waitFor(() -> EMUserManager.getInstance().hasUser("13900000009"));
		app.current = main;
		app.waitFor(() -> app.screen().contains("王五"));
		System.out.println(app.screen());
	}

	private void popup(int id) {
		app.tap(R.id.iv_new_contact);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
		app.idle(0);
	}

	/** The phone's contacts as ContactsContract serves them: a name and a number per raw contact. */
	static class PhoneBook extends ContentProvider {
		final List<String[]> rows = new ArrayList<String[]>();

		void add(String name, String number) {
			rows.add(new String[] { name, number, String.valueOf(rows.size() + 1) });
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = projection[i].equals(Phone.DISPLAY_NAME) ? r[0] : projection[i].equals(Phone.NUMBER) ? r[1] : r[2];
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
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
