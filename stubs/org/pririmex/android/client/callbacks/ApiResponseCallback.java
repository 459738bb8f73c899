// Stand-in for the REST client library's ApiResponseCallback.
package org.pririmex.android.client.callbacks;

import org.pririmex.java.client.response.ApiResponse;

public interface ApiResponseCallback extends ClientCallback<ApiResponse> {
}
