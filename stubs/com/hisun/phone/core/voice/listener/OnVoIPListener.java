// Stands in for the outside VoIP SDK's call listener: the Device reports each call's progress here.
package com.hisun.phone.core.voice.listener;

import com.hisun.phone.core.voice.DeviceListener.Reason;

public interface OnVoIPListener {

	/** Sees each audio frame: transDirection 1 = outgoing (before it is sent), 0 = incoming (before it is played). A null return drops the frame. */
	interface OnCallProcessDataListener {
		byte[] onCallProcessData(byte[] data, int transDirection);
	}

	void onCallProceeding(String callid);

	void onCallAlerting(String callid);

	void onCallAnswered(String callid);

	void onCallPaused(String callid);

	void onCallPausedByRemote(String callid);

	void onCallReleased(String callid);

	void onCallTransfered(String callid, String destionation);

	void onMakeCallFailed(String callid, Reason reason);

	void onCallback(int state, String fromPhone, String toPhone);

	void onCallMediaUpdateRequest(String callid, int mediatype);

	void onCallMediaUpdateResponse(String callid, int mediatype);

	void onCallVideoRatioChanged(String callid, String resolution);

	void onCallMediaInitFailed(String callid, int reason);

	void onTransferStateSucceed(String callid, boolean isTransferSucceed);
}
