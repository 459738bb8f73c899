// Stand-in for the REST client library's ClientAsyncTask: runs doTask on a background thread and
// hands the result or the exception to the callback on that thread.
package org.usergrid.android.client.callbacks;

public abstract class ClientAsyncTask<T> {
	private final ClientCallback<T> callback;

	public ClientAsyncTask(ClientCallback<T> callback) {
		this.callback = callback;
	}

	public abstract T doTask();

	public void execute() {
		// Unlike the library's AsyncTask, callbacks never reach the main thread here.
		new Thread(new Runnable() {
			public void run() {
				T result;
				try {
					result = doTask();
				} catch (Exception e) {
					if (callback != null) callback.onException(e);
					return;
				}
				if (callback != null) callback.onResponse(result);
			}
		}).start();
	}
}
