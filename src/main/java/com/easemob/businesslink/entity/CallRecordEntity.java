/*
 * Serializable record of one call: the user, the other party's name and phone, start and stop
 * times, duration as text, status and type codes, and a count.
 */
package com.easemob.businesslink.entity;

import java.io.Serializable;

public class CallRecordEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String USER_ID;
	public boolean ACTIVE;
	public String START_TIME;
	public String STOP_TIME;
	public String OTHER_USER_NAME;
	public String DURATION;
	public int CALL_STATUS;
	public int CALL_TYPE;
	public int count;
	public String ID;
	public String OTHER_PHONE;
}
