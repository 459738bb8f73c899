/*
 * Sends one HTTP request per call, each with its own DefaultHttpClient. The method string selects
 * POST, PUT, GET or DELETE; the optional header map is copied onto the request, and POST and PUT
 * also send the data string as a UTF-8 body. The response body comes back as text, or null when
 * there is none. Any exception inside the request is rethrown as EaseMobException, and the
 * client's connection manager is shut down either way.
 */
package com.ixsarex.cloud;

import com.ixsarex.exceptions.EaseMobException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpClientManager {

	/**
	 * Matched with equals, so callers must pass these exact upper-case strings; "get" selects no
	 * branch.
	 */
	public static String Method_GET = "GET";
	public static String Method_POST = "POST";
	public static String Method_PUT = "PUT";
	public static String Method_DELETE = "DELETE";

	/**
	 * Sends an HTTP or HTTPS request with the given method.
	 * 
	 * @param reqUrl
	 * @param httpHeader
	 * @param data
	 * @param methodType
	 * @return the response body, or null if the response has no entity
	 * @throws EaseMobException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public static String sendHttpRequest(String reqUrl,
			Map<String, String> httpHeader, String data, String methodType)
			throws  EaseMobException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException, KeyManagementException, UnrecoverableKeyException {

		String resultStr = null;
		// No client is shared between calls; the finally block shuts this one down after the
		// response body has been read.
		DefaultHttpClient httpclient = new DefaultHttpClient();

		try {
			HttpResponse response = null;
			if (methodType.equals(Method_POST)) {

				HttpPost httppost = new HttpPost(reqUrl);

				// Only POST and PUT send data; GET and DELETE ignore it.
				StringEntity entity = new StringEntity(data, HTTP.UTF_8);

				httppost.setEntity(entity);

				// setHeader replaces any header of the same name, so each map key ends up as
				// exactly one header.
				if (httpHeader != null) {

					Set<Entry<String, String>> entries = httpHeader.entrySet();
					Iterator<Entry<String, String>> itor = entries.iterator();

					while (itor.hasNext()) {
						Map.Entry<String, String> e = itor.next();
						httppost.setHeader(e.getKey(), e.getValue());
					}
				}
				response = httpclient.execute(httppost);
			} else if (methodType.equals(Method_PUT)) {
				HttpPut httpPut = new HttpPut(reqUrl);
				StringEntity entity = new StringEntity(data, HTTP.UTF_8);

				httpPut.setEntity(entity);

				if (httpHeader != null) {

					Set<Entry<String, String>> entries = httpHeader.entrySet();
					Iterator<Entry<String, String>> itor = entries.iterator();

					while (itor.hasNext()) {
						Map.Entry<String, String> e = itor.next();
						httpPut.setHeader(e.getKey(), e.getValue());
					}
				}
				response = httpclient.execute(httpPut);

			} else if (methodType.equals(Method_GET)) {

				HttpGet httpGet = new HttpGet(reqUrl);

				if (httpHeader != null) {

					Set<Entry<String, String>> entries = httpHeader.entrySet();
					Iterator<Entry<String, String>> itor = entries.iterator();

					while (itor.hasNext()) {
						Map.Entry<String, String> e = itor.next();
						httpGet.setHeader(e.getKey(), e.getValue());
					}
				}
				response = httpclient.execute(httpGet);
			}else if (methodType.equals(Method_DELETE)) {

				HttpDelete httpDelete = new HttpDelete(reqUrl);

				if (httpHeader != null) {

					Set<Entry<String, String>> entries = httpHeader.entrySet();
					Iterator<Entry<String, String>> itor = entries.iterator();

					while (itor.hasNext()) {
						Map.Entry<String, String> e = itor.next();
						httpDelete.setHeader(e.getKey(), e.getValue());
					}
				}
				response = httpclient.execute(httpDelete);
			}
		
			// If methodType matched none of the four branches, response is still null and this
			// call throws, which the catch turns into EaseMobException.
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity != null) {
	
				// Uses the charset declared in the response's content type if present, otherwise
				// UTF-8; the body is returned whatever the status code.
				resultStr = EntityUtils.toString(responseEntity,HTTP.UTF_8);

			}
		} catch (Exception e) {

			// Keeps the original exception as the cause; the message copied from it may be null.
			throw new EaseMobException(e.getMessage(), e);
		} finally {
			// Runs on success and failure alike, releasing this client's connections.
			httpclient.getConnectionManager().shutdown();
		}

		return resultStr;
	}

}
