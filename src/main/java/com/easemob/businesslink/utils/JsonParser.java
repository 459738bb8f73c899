package com.easemob.businesslink.utils;

/**
 * Turns a JSON reply of a request (RequestParam) into a T.
 */
public interface JsonParser<T> {
}
