/*
 * Holds the string keys used as custom attribute names on chat messages, so that senders and
 * readers use the same names.
 */
package com.easemob.businesslink.domain;

//自定义消息参数列表
public class MyMessageAttribute {

	public final static String ATTR_USER_CARD="usercard";
	public final static String ATTR_VOICE_PLAYING="voiceplaying";

	public final static String ATTR_DESTORY_IN_TIME = "destoryInTime";

	public final static String ATTR_IS_READED_DESTORY_MSG = "isReadedDestoryMsg";
}
