// Stands in for the engine's HttpDownload: what APICloudHttpClient.download is to fetch, and where.
package com.uzmap.pkg.uzkit.request;

public class HttpDownload {

	final String url;
	RequestCallback callback;
	String savePath;
	boolean needReport;

	public HttpDownload(String url) {
		this.url = url;
	}

	public void setCallback(RequestCallback callback) {
		this.callback = callback;
	}

	/** Where the file goes; with none, a temporary file. */
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	/** The engine's own HTTP cache; this stand-in keeps none. */
	public void setShouldCache(boolean shouldCache) {
	}

	/** Whether the callback hears of progress. */
	public void setNeedReport(boolean needReport) {
		this.needReport = needReport;
	}
}
