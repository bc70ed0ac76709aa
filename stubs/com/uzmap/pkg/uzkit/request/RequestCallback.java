// Stands in for the engine's RequestCallback: hears how a request goes.
package com.uzmap.pkg.uzkit.request;

public abstract class RequestCallback {

	public abstract void onFinish(HttpResult result);

	/** total: the content length in bytes; progress: the share received, 0 to 100. */
	public void onProgress(long total, double progress) {
	}
}
