/*
 * Serializable link between one user name and a contact group, with its own ID and a creation
 * time.
 */
package com.easemob.businesslink.entity;

import java.io.Serializable;

public class ContactByGroupEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID;
	public String userName;
	public String groupId;
	public String createTime;
}
