// Stand-in for the REST client library's base Client (org.usergrid.java.client.Client): requests
// to the account server over Spring's RestTemplate, replies read into ApiResponse.
package org.usergrid.java.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.usergrid.java.client.response.ApiResponse;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Client {
	private static final ObjectMapper mapper = new ObjectMapper();
	protected RestTemplate restTemplate = new RestTemplate();
	protected String applicationId;
	private String apiUrl;
	private String accessToken;

	public interface Query {
		ApiResponse getResponse();

		/** The next page, or null when the reply had no cursor. */
		Query next();
	}

	public Client() {
		// Spring's default error handler throws on any 4xx or 5xx reply. This one reports an error
		// only when there is no status at all, so an error reply's JSON is read into the returned
		// ApiResponse (error, error_description) instead of raising.
		restTemplate.setErrorHandler(new ResponseErrorHandler() {
			public boolean hasError(ClientHttpResponse response) throws IOException {
				// Reading the status first lets the error body be read like any other reply.
				return response.getStatusCode() == null;
			}

			public void handleError(ClientHttpResponse response) throws IOException {
			}
		});
		init();
	}

	public Client(String applicationId) {
		this();
		this.applicationId = applicationId;
	}

	public void init() {
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Sends one request; '#' in a segment becomes '/' (the appkey "org#app" is two segments). */
	public ApiResponse apiRequest(HttpMethod method, Map<String, Object> params, Object data, String... segments) {
		try {
			StringBuilder url = new StringBuilder(apiUrl);
			for (String s : segments) {
				if (url.charAt(url.length() - 1) != '/') url.append('/');
				url.append(String.valueOf(s).replaceFirst("#", "/"));
			}
			if (params != null && !params.isEmpty()) {
				char sep = '?';
				for (Map.Entry<String, Object> e : params.entrySet()) {
					url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
					sep = '&';
				}
			}
			final String auth = accessToken == null ? null : "Bearer " + accessToken;
			final byte[] body = data == null ? null : mapper.writeValueAsBytes(data);
			String reply = restTemplate.execute(new URI(url.toString()), method, new RequestCallback() {
				public void doWithRequest(ClientHttpRequest request) throws IOException {
					request.getHeaders().setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
					if (auth != null) request.getHeaders().set("Authorization", auth);
					if (body != null) {
						request.getHeaders().setContentType(MediaType.parseMediaType("application/json;charset=UTF-8"));
						request.getBody().write(body);
					}
				}
			}, new ResponseExtractor<String>() {
				public String extractData(ClientHttpResponse response) throws IOException {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					InputStream in = response.getBody();
					byte[] buf = new byte[4096];
					int n;
					while (in != null && (n = in.read(buf)) > 0) out.write(buf, 0, n);
					return out.toString("UTF-8");
				}
			});
			ApiResponse response = reply == null || reply.trim().length() == 0 ? new ApiResponse()
					: mapper.readValue(reply, ApiResponse.class);
			if (response.getAccessToken() != null) accessToken = response.getAccessToken();
			return response;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (java.net.URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private ApiResponse token(Map<String, Object> form) {
		accessToken = null;
		return apiRequest(HttpMethod.POST, null, form, applicationId, "token");
	}

	public ApiResponse authorizeAppUser(String username, String password) {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("grant_type", "password");
		form.put("username", username);
		form.put("password", password);
		return token(form);
	}

	public ApiResponse authorizeAppUserViaPin(String username, String pin) {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("grant_type", "pin");
		form.put("username", username);
		form.put("pin", pin);
		return token(form);
	}

	public ApiResponse authorizeAppUserViaFacebook(String fbAccessToken) {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("grant_type", "fb_access_token");
		form.put("fb_access_token", fbAccessToken);
		return token(form);
	}

	public ApiResponse authorizeAppClient(String clientId, String clientSecret) {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("grant_type", "client_credentials");
		form.put("client_id", clientId);
		form.put("client_secret", clientSecret);
		return token(form);
	}

	/** PUT {app}/{type}s/{id}; the "type" property names the collection (default users). */
	public ApiResponse updateEntity(Map<String, Object> properties, String entityId) {
		Object type = properties.get("type");
		return apiRequest(HttpMethod.PUT, null, properties, applicationId, (type == null ? "user" : type) + "s", entityId);
	}

	public ApiResponse connectEntities(String connectingEntityType, String connectingEntityId,
			String connectionType, String connectedEntityId) {
		return apiRequest(HttpMethod.POST, null, null, applicationId, connectingEntityType,
				connectingEntityId, connectionType, connectedEntityId);
	}

	public ApiResponse disconnectEntities(String connectingEntityType, String connectingEntityId,
			String connectionType, String connectedEntityId) {
		return apiRequest(HttpMethod.DELETE, null, null, applicationId, connectingEntityType,
				connectingEntityId, connectionType, connectedEntityId);
	}

	public Query queryEntitiesRequest(final HttpMethod method, final Map<String, Object> params,
			final Object data, final String... segments) {
		final ApiResponse response = apiRequest(method, params, data, segments);
		return new Query() {
			public ApiResponse getResponse() {
				return response;
			}

			public Query next() {
				if (response.getCursor() == null) return null;
				Map<String, Object> p = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
				p.put("cursor", response.getCursor());
				return queryEntitiesRequest(method, p, data, segments);
			}
		};
	}

	public Query queryUsers(String ql) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ql", ql);
		return queryEntitiesRequest(HttpMethod.GET, params, null, applicationId, "users");
	}
}
