// Stand-in for the REST client library's Entity: a JSON object of named properties.
package org.usergrid.java.client.entities;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Entity {
	private static final ObjectMapper mapper = new ObjectMapper();
	protected Map<String, JsonNode> properties = new LinkedHashMap<String, JsonNode>();

	@JsonAnyGetter
	public Map<String, JsonNode> getJsonProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String name, JsonNode value) {
		if (value == null || value.isNull()) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	public void setProperty(String name, String value) {
		setProperty(name, mapper.valueToTree(value));
	}

	public void setProperty(String name, int value) {
		setProperty(name, mapper.valueToTree(value));
	}

	public void setProperty(String name, long value) {
		setProperty(name, mapper.valueToTree(value));
	}

	public void setProperty(String name, boolean value) {
		setProperty(name, mapper.valueToTree(value));
	}

	/**
	 * The properties as plain values: text, int, long and boolean nodes become String, Integer,
	 * Long and Boolean; other nodes stay JsonNode.
	 */
	public Map<String, Object> getAllProperties() {
		Map<String, Object> all = new HashMap<String, Object>();
		for (Map.Entry<String, JsonNode> e : properties.entrySet()) {
			JsonNode n = e.getValue();
			Object v = n;
			if (n.isTextual()) v = n.asText();
			else if (n.isInt()) v = Integer.valueOf(n.intValue());
			else if (n.isLong()) v = Long.valueOf(n.longValue());
			else if (n.isBoolean()) v = Boolean.valueOf(n.booleanValue());
			all.put(e.getKey(), v);
		}
		return all;
	}

	@Override
	public String toString() {
		return properties.toString();
	}
}
