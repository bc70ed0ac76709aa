// Stands in for the engine's UZWebView: holds the Context the module runs in.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

	private final Context mContext;

	public UZWebView(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
