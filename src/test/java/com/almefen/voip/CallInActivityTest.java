package com.almefen.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.Singletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallInActivityTest {
	@Test
	public void incomingCallScreenShowsTheCallerAndHangsUp() throws Exception {
		Singletons.reset();
		// the extras of the VoIP device's incoming intent
		Intent call = new Intent(RuntimeEnvironment.getApplication(), CallInActivity.class)
				.putExtra("com.ccp.phone.caller", "13800000002").putExtra("com.ccp.phone.callid", "call-1");
		CallInActivity screen = Robolectric.buildActivity(CallInActivity.class, call).setup().get();
		assertEquals("13800000002", ((TextView) screen.findViewById(R.id.layout_callin_number)).getText().toString());
		assertEquals(screen.getString(R.string.voip_unknown_user),
				((TextView) screen.findViewById(R.id.layout_callin_name)).getText().toString());
		screen.findViewById(R.id.layout_call_reject).performClick();
		assertTrue(screen.isFinishing());
	}
}
