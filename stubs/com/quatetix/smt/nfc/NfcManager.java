/*
 * Stand-in for the NFC reader helper the NFC screens use: while the activity is in front it takes
 * IsoDep tags through NfcAdapter foreground dispatch, so that a tag comes to the activity's
 * onNewIntent (EXTRA_TAG). Without an adapter it does nothing. The last resumed activity's
 * dispatch intent is kept for NfcCard, the stand-in card, to be presented through.
 */
package com.quatetix.smt.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Build;

public class NfcManager {

	static PendingIntent dispatch;

	private final Activity activity;
	private final NfcAdapter adapter;
	private final PendingIntent pendingIntent;

	public NfcManager(Activity activity) {
		this.activity = activity;
		this.adapter = NfcAdapter.getDefaultAdapter(activity);
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.pendingIntent = PendingIntent.getActivity(activity, 0, intent,
				Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
	}

	public void onResume() {
		dispatch = pendingIntent;
		if (adapter != null) {
			adapter.enableForegroundDispatch(activity, pendingIntent,
					new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) },
					new String[][] { new String[] { IsoDep.class.getName() } });
		}
	}

	public void onPause() {
		if (dispatch == pendingIntent) {
			dispatch = null;
		}
		if (adapter != null) {
			adapter.disableForegroundDispatch(activity);
		}
	}
}
