/*
 * Checks the call-record table of BusinessLinkDB for an account logged in through
 * AccountTestSupport, which starts before each test and stops after it, once the database is
 * closed. Records are inserted, updated by id, grouped per phone with a count by getAllCallRecord,
 * listed for one phone and deleted by phone.
 */
package com.easemob.businesslink.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.user.AccountTestSupport;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessLinkDBTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void login() throws Exception {
		AccountTestSupport.start();
		AccountTestSupport.login("13800000001", "123456");
	}

	@After
	public void logout() {
		BusinessLinkDBOpenHelper.closeDB();
		AccountTestSupport.stop();
	}

	/**
	 * An active record of call type 1 with no ID. The updates by first.ID below only work if
	 * insert fills it in.
	 */
	private CallRecordEntity record(String phone, String start) {
		CallRecordEntity e = new CallRecordEntity();
		e.OTHER_PHONE = phone;
		e.START_TIME = start;
		e.ACTIVE = true;
		e.CALL_TYPE = 1;
		return e;
	}

	@Test
	public void callRecords() {
		CallRecordEntity first = record("13800000002", "1000");
		assertTrue(BusinessLinkDB.insertCallRecord(ctx, first));
		// The same entity is refused a second time, yet the same phone with a new start time is
		// accepted, so duplicates are not judged by phone alone.
		assertFalse(BusinessLinkDB.insertCallRecord(ctx, first));
		assertTrue(BusinessLinkDB.insertCallRecord(ctx, record("13800000002", "2000")));
		assertTrue(BusinessLinkDB.insertCallRecord(ctx, record("13800000003", "3000")));
		// Two update overloads: one sets stop time and duration, the other sets call type.
		assertTrue(BusinessLinkDB.updateCallRecord(ctx, first.ID, "1060", "60"));
		assertTrue(BusinessLinkDB.updateCallRecord(ctx, first.ID, 2));

		List<CallRecordEntity> all = BusinessLinkDB.getAllCallRecord(ctx);
		assertEquals(2, all.size());
		// One row per phone. The row for the repeated phone is found by its number because row
		// order isn't fixed, and its count is 2.
		assertEquals(2, all.get(all.get(0).OTHER_PHONE.equals("13800000002") ? 0 : 1).count);
		List<CallRecordEntity> two = BusinessLinkDB.getCallListByUserName(ctx, "13800000002");
		assertEquals(2, two.size());
		// The per-phone list gives the first-inserted record, start 1000, second.
		CallRecordEntity read = two.get(1);
		assertEquals("1060", read.STOP_TIME);
		assertEquals("60", read.DURATION);
		assertEquals(2, read.CALL_TYPE);
		assertTrue(read.ACTIVE);

		assertTrue(BusinessLinkDB.deleteCallRecordByTel(ctx, "13800000002"));
		assertEquals(0, BusinessLinkDB.getCallListByUserName(ctx, "13800000002").size());
		// A null name still returns the one remaining record.
		assertEquals(1, BusinessLinkDB.getCallListByUserName(ctx, null).size());
	}
}
