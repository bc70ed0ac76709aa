// Stands in for the engine's HttpResult: what a finished request gives back.
package com.uzmap.pkg.uzkit.request;

public class HttpResult {

	/** Bytes written to the save path. */
	public long fileSize;
}
