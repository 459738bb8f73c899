// Stand-in for the REST client library's QueryResultsCallback.
package org.usergrid.android.client.callbacks;

import org.usergrid.java.client.Client.Query;

public interface QueryResultsCallback extends ClientCallback<Query> {
}
