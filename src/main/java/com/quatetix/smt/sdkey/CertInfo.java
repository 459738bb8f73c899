/*
 * Holds a container alias and a key-use value; SDKey.DEV_Login takes the alias of the first entry
 * from the container list as its container name.
 */
package com.quatetix.smt.sdkey;

public class CertInfo {
	private String alias ;
	private int keyUse;
	public int getKeyUse() {
		return keyUse;
	}
	public void setKeyUse(int keyUse) {
		this.keyUse = keyUse;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
}
