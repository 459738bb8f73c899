/*
 * Holds the string keys used for custom contact attributes. Seven of them repeat their constant's
 * name; gender, avatar path, pin code and VoIP use short lowercase keys instead.
 */
package com.easemob.businesslink.domain;

//自定义联系人参数列表
public class MyUserAttribute {

	public final static String CONTACT_NOTE="CONTACT_NOTE";
	public final static String CONTACT_GENDER="sex";
	public final static String CONTACT_COMPANY_NAME="CONTACT_COMPANY_NAME";
	public final static String CONTACT_BIRTHDAY="CONTACT_BIRTHDAY";
	public final static String CONTACT_ADDRESS="CONTACT_ADDRESS";
	public final static String CONTACT_RINGTONE="CONTACT_RINGTONE";
	public final static String CONTACT_ISPRIVATE="CONTACT_ISPRIVATE";
	public final static String CONTACT_ISIDENTIFIED="CONTACT_ISIDENTIFIED";

	public final static String CONTACT_AVATORPATH="avatorpath";
	public final static String CONTACT_PIN_CODE="pinCode";
	public final static String CONTACT_VOIP="voipAccount";

}
