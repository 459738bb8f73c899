package com.easemob.user;

import com.ixsarex.exceptions.EMResourceNotExistException;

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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAvatorPath() {
		return avatorPath;
	}

	public void setAvatorPath(String avatorPath) {
		this.avatorPath = avatorPath;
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

	public String getStringProperty(String name) throws EMResourceNotExistException {
		return String.valueOf(property(name));
	}

	public String getStringProperty(String name, String defValue) {
		Object value = properties.get(name);
		return value == null ? defValue : String.valueOf(value);
	}

	public boolean getBoolProperty(String name) throws EMResourceNotExistException {
		Object value = property(name);
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public boolean getBoolProperty(String name, boolean defValue) {
		try {
			return getBoolProperty(name);
		} catch (EMResourceNotExistException e) {
			return defValue;
		}
	}

	public long getLongProperty(String name) throws EMResourceNotExistException {
		Object value = property(name);
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
	}

	private Object property(String name) throws EMResourceNotExistException {
		Object value = properties.get(name);
		if (value == null || value == JSONObject.NULL) {
			throw new EMResourceNotExistException(name + " not exist");
		}
		return value;
	}

	/** 通讯录中的顺序：先按首字母（"#"排在最后），再按用户名 */
	public int compare(EMUser other) {
		String h1 = header == null ? "" : header;
		String h2 = other.header == null ? "" : other.header;
		if (!h1.equals(h2)) {
			if ("#".equals(h1)) {
				return 1;
			}
			if ("#".equals(h2)) {
				return -1;
			}
			return h1.compareTo(h2);
		}
		return String.valueOf(username).compareTo(String.valueOf(other.username));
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
