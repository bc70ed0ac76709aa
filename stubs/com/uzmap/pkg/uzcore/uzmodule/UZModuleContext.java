// Stands in for the engine's UZModuleContext: one JavaScript call's parameters, and the way back
// to its caller.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext {

	private final JSONObject mParams;
	private final Consumer<JSONObject> mCaller;

	/** params: the call's JSON parameters; caller: gets each answer. */
	public UZModuleContext(String params, Consumer<JSONObject> caller) throws JSONException {
		mParams = new JSONObject(params);
		mCaller = caller;
	}

	public String optString(String name) {
		return mParams.optString(name);
	}

	public String optString(String name, String fallback) {
		return mParams.optString(name, fallback);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return mParams.optBoolean(name, fallback);
	}

	public double optDouble(String name) {
		return mParams.optDouble(name);
	}

	/**
	 * Ignores delete; the engine drops the callback when true.
	 */
	public void success(JSONObject ret, boolean delete) {
		mCaller.accept(ret);
	}
}
