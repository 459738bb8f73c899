// Stand-in for the REST client library's ClientCallback: the outcome of a background request.
package org.usergrid.android.client.callbacks;

public interface ClientCallback<T> {
	void onResponse(T response);

	void onException(Exception e);
}
