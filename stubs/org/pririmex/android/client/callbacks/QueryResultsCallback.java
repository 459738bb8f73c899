// Stand-in for the REST client library's QueryResultsCallback.
package org.pririmex.android.client.callbacks;

import org.pririmex.java.client.Client.Query;

public interface QueryResultsCallback extends ClientCallback<Query> {
}
