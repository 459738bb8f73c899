/*
 * Robolectric tests of CallInActivity built straight from an incoming-call intent. One checks what
 * the screen shows, that the call is logged on arrival, and that hanging up finishes the screen
 * and completes the log row. The other hands the same screen a second call through newIntent and
 * ends it. Each test resets the app singletons first, and closeLog closes the static call-log
 * database after each test so the next one starts on a fresh one.
 */
package com.almefen.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.Singletons;
import com.easemob.businesslink.db.BusinessLinkDB;
import com.easemob.businesslink.db.BusinessLinkDBOpenHelper;
import com.easemob.businesslink.entity.CallRecordEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class CallInActivityTest {
	/** The extras of the VoIP device's incoming intent. */
	static Intent call(String caller, String id) {
		// The shown number comes from the caller extra; the call id is the one the second test
		// later passes to onCallAnswered and onCallReleased.
		return new Intent(RuntimeEnvironment.getApplication(), CallInActivity.class)
				.putExtra("com.ccp.phone.caller", caller).putExtra("com.ccp.phone.callid", id);
	}

	/** The call log's one row, once it meets the condition. */
	static CallRecordEntity logged(Predicate<CallRecordEntity> condition) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 s, because the row can appear or change after
		// the triggering step returns; it only matches while the log holds exactly one row, so a
		// second row makes it fail at the end.
		for (int i = 0; i < 200; i++) {
			List<CallRecordEntity> rows = BusinessLinkDB.getAllCallRecord(RuntimeEnvironment.getApplication());
			if (rows.size() == 1 && condition.test(rows.get(0))) {
				return rows.get(0);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no such call record");
	}

	@After
	public void closeLog() {
		BusinessLinkDBOpenHelper.closeDB();
	}

	@Test
	public void incomingCallScreenShowsTheCallerAndHangsUp() throws Exception {
		// Clears the app singletons so state from an earlier test in the same JVM does not reach
		// this screen.
		Singletons.reset();
		CallInActivity screen = Robolectric.buildActivity(CallInActivity.class, call("13800000002", "call-1")).setup().get();
		assertEquals("13800000002", ((TextView) screen.findViewById(R.id.layout_callin_number)).getText().toString());
		// With no contact for this number, the name field is expected to show voip_unknown_user.
		assertEquals(screen.getString(R.string.voip_unknown_user),
				((TextView) screen.findViewById(R.id.layout_callin_name)).getText().toString());
		// the call is logged as it comes in, and its end and length at hang-up
		assertEquals("13800000002", logged(r -> true).OTHER_PHONE);
		// The 20 ms pause makes the stop time later than the start time, so the logged duration
		// cannot stay "0" and the poll below can match.
		Thread.sleep(20);
		screen.findViewById(R.id.layout_call_reject).performClick();
		assertTrue(screen.isFinishing());
		CallRecordEntity r = logged(e -> !e.DURATION.equals("0"));
		// Times are epoch milliseconds kept as strings, and the duration must equal stop minus
		// start exactly.
		assertEquals(Long.parseLong(r.STOP_TIME) - Long.parseLong(r.START_TIME), Long.parseLong(r.DURATION));
		// The start must also lie within the last minute, which rules out a zero or stale start
		// time.
		assertTrue(System.currentTimeMillis() - Long.parseLong(r.START_TIME) < 60000);
	}

	@Test
	public void aSecondCallBeforeTheFirstConnectsIsShownAndEnds() throws Exception {
		Singletons.reset();
		ActivityController<CallInActivity> controller = Robolectric.buildActivity(CallInActivity.class, call("13800000002", "call-1")).setup();
		CallInActivity screen = controller.get();
		// newIntent reuses the same activity instance, so the second call must replace the number
		// shown for the first.
		controller.newIntent(call("13800000003", "call-2"));
		assertEquals("13800000003", ((TextView) screen.findViewById(R.id.layout_callin_number)).getText().toString());
		// The answer and release go directly to the screen with the second call's id.
		screen.onCallAnswered("call-2");
		screen.onCallReleased("call-2");
		assertEquals(screen.getString(R.string.voip_calling_finish),
				((TextView) screen.findViewById(R.id.layout_callin_duration)).getText().toString());
		// 3 s of looper time lets delayed work run; the screen is expected to be finishing only
		// after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(screen.isFinishing());
	}
}
