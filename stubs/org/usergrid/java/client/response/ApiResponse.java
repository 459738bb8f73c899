// Stand-in for the REST client library's ApiResponse: the JSON reply of the account server.
package org.usergrid.java.client.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.usergrid.java.client.entities.Entity;
import org.usergrid.java.client.entities.User;

import java.util.List;

/**
 * Only these six reply fields are read. The library's ApiResponse also reads others, such as path
 * and params.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResponse {
	@JsonProperty("access_token") private String accessToken;
	@JsonProperty("error") private String error;
	@JsonProperty("error_description") private String errorDescription;
	@JsonProperty("user") private User user;
	@JsonProperty("entities") private List<Entity> entities;
	@JsonProperty("cursor") private String cursor;

	public String getAccessToken() { return accessToken; }
	public String getError() { return error; }
	public String getErrorDescription() { return errorDescription; }
	public User getUser() { return user; }
	public List<Entity> getEntities() { return entities; }
	public String getCursor() { return cursor; }

	public void setError(String error) { this.error = error; }
	public void setErrorDescription(String d) { this.errorDescription = d; }

	@JsonIgnore
	public Entity getFirstEntity() {
		return entities == null || entities.isEmpty() ? null : entities.get(0);
	}

	@Override
	public String toString() {
		return "ApiResponse[error=" + error + ", entities=" + entities + "]";
	}
}
