// Stand-in for the REST client library's User entity.
package org.usergrid.java.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

public class User extends Entity {
	@JsonIgnore
	public String getUsername() {
		JsonNode n = properties.get("username");
		return n == null ? null : n.asText();
	}
}
