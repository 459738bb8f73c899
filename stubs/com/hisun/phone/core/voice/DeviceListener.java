// Stands in for the outside VoIP SDK's connection listener: the Device reports its link to the
// VoIP server (the relay) here, and the reasons a call fails.
package com.hisun.phone.core.voice;

public interface DeviceListener {

	/** Why a link or a call ended. status is the code rejectCall carries (6 declined, 1987 no key). */
	enum Reason {
		UNKNOWN(0, "未知错误"),
		KICKEDOFF(1, "帐号在其他地方登录"),
		INVALIDPROXY(2, "无法连接VoIP服务器"),
		NOTNETWORK(3, "网络不可用"),
		NOTFOUND(4, "对方不在线"),
		BUSY(5, "对方正忙"),
		DECLINED(6, "对方拒接"),
		CALLMISSED(7, "无人接听"),
		TIME_OUT(8, "超时"),
		MAINACCOUNTPAYMENT(9, "余额不足"),
		MEDIACONSULTFAILED(10, "媒体协商失败"),
		NOTRESPONSE(11, "对方无响应"),
		IXSAREX_1987(1987, "对方暂时无法接通");

		private final int status;
		private final String value;

		Reason(int status, String value) {
			this.status = status;
			this.value = value;
		}

		public int getStatus() {
			return status;
		}

		public String getValue() {
			return value;
		}

		static Reason fromStatus(int status) {
			for (Reason r : values()) {
				if (r.status == status) {
					return r;
				}
			}
			return DECLINED;
		}
	}

	enum CCPEvents {
		SYSCallComing
	}

	void onConnected();

	void onDisconnect(Reason reason);

	void onFirewallPolicyEnabled();

	void onReceiveEvents(CCPEvents events);
}
