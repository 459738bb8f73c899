// Stand-in for the REST client library's ApiResponseCallback.
package org.usergrid.android.client.callbacks;

import org.usergrid.java.client.response.ApiResponse;

public interface ApiResponseCallback extends ClientCallback<ApiResponse> {
}
