package com.easemob.businesslink.utils;

import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EaseMobException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * JSON requests to the app's REST server.
 */
public class ApacheHttpClient {
	private static final String TAG = "ApacheHttpClient";

	/** POSTs the JSON body and returns the reply body; a connection failure is EMNetworkUnconnectedException. */
	public static String httpPost(String url, String json, Map<String, String> headers) throws EaseMobException {
		return send(new HttpPost(url), json, headers).get("result").toString();
	}

	/** PUTs the JSON body. "boolean" tells whether the server answered 200, "result" holds the reply or its error text. */
	public static Map<String, Object> httpPut(String url, String json, Map<String, String> headers) throws EaseMobException {
		Map<String, Object> result = send(new HttpPut(url), json, headers);
		if (!(Boolean) result.get("boolean")) {
			try {
				result.put("result", new JSONObject(result.get("result").toString()).optString("error_description", result.get("result").toString()));
			} catch (Exception e) {
				SMTLog.e(TAG, e.getMessage());
			}
		}
		return result;
	}

	private static Map<String, Object> send(HttpEntityEnclosingRequestBase request, String json, Map<String, String> headers)
			throws EaseMobException {
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					request.setHeader(header.getKey(), header.getValue());
				}
			}
			HttpResponse response = client.execute(request);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("boolean", response.getStatusLine().getStatusCode() == 200);
			result.put("result", EntityUtils.toString(response.getEntity(), "UTF-8"));
			return result;
		} catch (IOException e) {
			SMTLog.e(TAG, e.getMessage());
			throw new EMNetworkUnconnectedException(e.toString());
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				SMTLog.e(TAG, e.getMessage());
			}
		}
	}
}
