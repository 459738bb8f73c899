// Stands in for the outside update SDK's listener. updateStatus: 0 update, 1 no update,
// 2 not on Wi-Fi (when updates are Wi-Fi only), 3 the server can't be reached.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
