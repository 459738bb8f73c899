// Stands in for the outside update SDK's answer: the newest version the account server offers.
package com.umeng.update;

public class UpdateResponse {
	public int versionCode;
	public String version;
	public String path;
	public String updateLog;
}
