/*
 * Serializable contact group with an ID, a name and a creation time.
 */
package com.easemob.businesslink.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactGroupEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String groupId;
	public String groupName;
	/**
	 * Starts as an empty list rather than null, so callers can add members straight away.
	 */
	public ArrayList<ContactByGroupEntity> contactList = new ArrayList<ContactByGroupEntity>();
	public String createTime;

}
