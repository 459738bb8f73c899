/*
 * Bundles what one network request needs: the target URL, a parameter map, a JSON body string and
 * a parser for the reply.
 */
package com.easemob.businesslink.domain;

import com.easemob.businesslink.utils.JsonParser;

import java.util.HashMap;

//网络请求参数
public class RequestParam {

	public String requestUrl;
	public HashMap<String, Object> requestDataMap;
	public String postJsonEntity;
	public JsonParser<?> jsonParser;
}
