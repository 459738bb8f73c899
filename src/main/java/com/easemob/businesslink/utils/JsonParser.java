package com.easemob.businesslink.utils;

/**
 * Turns a JSON reply into a T.
 */
public interface JsonParser<T> {
	T parseJSON(String json) throws Exception;
}
