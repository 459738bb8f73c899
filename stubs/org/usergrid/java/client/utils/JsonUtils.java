// Stand-in for the REST client library's JsonUtils.
package org.usergrid.java.client.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class JsonUtils {
	public static String getStringProperty(Map<String, JsonNode> properties, String name) {
		JsonNode n = properties == null ? null : properties.get(name);
		return n == null || n.isNull() ? null : n.asText();
	}
}
