/*
 * Dial-list entry holding a display name, a phone number, a group and the pinyin form of the name.
 */
package com.easemob.businesslink.entity;

import com.easemob.businesslink.utils.CommonUtils;

public class DialModel {
	public String name;//显示名字或是电话

	public String telnum;

	public String group;//所属分组

	public String pyname;//姓名转拼音的数据

	public DialModel(){

	}

	public DialModel(String name, String telnum) {
		this.name = name;
		this.telnum = telnum;
		this.group = "";
		// The pinyin is computed once here; assigning name through the field later leaves pyname
		// unchanged.
		this.pyname = CommonUtils.getPingYin(name);

	}

}
