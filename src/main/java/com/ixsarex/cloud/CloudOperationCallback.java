/*
 * Receives a cloud operation's outcome: a URI, integer progress, or an error message.
 */
package com.ixsarex.cloud;

public interface CloudOperationCallback {

	void onSuccess(String uri);

	void onProgress(int progress);

	void onError(String message);

}
