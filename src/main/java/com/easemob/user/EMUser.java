package com.easemob.user;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A user or contact: the fields of the user table and the user server's entity, plus extra
 * properties (pinCode, sex, voipAccount, CONTACT_*) kept as JSON in the attributes column.
 */
public class EMUser {
	String username;
	String nick;
	String eid;
	String signature;
	String avatorUrl;
	String avatorPath;
	String email;
	String mobile;
	String telephone;
	String organization;
	String permissions;
	String header;
	boolean actived;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public EMUser() {
	}

	public EMUser(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAvatorUrl() {
		return avatorUrl;
	}

	public void setAvatorUrl(String avatorUrl) {
		this.avatorUrl = avatorUrl;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** The extra properties only. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Every property under the user server's names, the extras included. */
	public Map<String, Object> getAllProperties() {
		Map<String, Object> all = new HashMap<String, Object>(properties);
		all.put("username", username);
		all.put("eid", eid);
		all.put("nick", nick);
		all.put("signature", signature);
		all.put("picture", avatorUrl);
		all.put("department", organization);
		all.put("mobile", mobile);
		all.put("telphone", telephone);
		return all;
	}

	public String getPropertiesJson() {
		return new JSONObject(properties).toString();
	}

	public void setPropertiesJson(JSONObject json) throws Exception {
		properties.clear();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			properties.put(key, json.get(key));
		}
	}

	public String dumpAttributes() {
		return "username:" + username + " nick:" + nick + " eid:" + eid + " mobile:" + mobile
				+ " avatorUrl:" + avatorUrl + " properties:" + getPropertiesJson();
	}

	@Override
	public String toString() {
		return username;
	}
}
