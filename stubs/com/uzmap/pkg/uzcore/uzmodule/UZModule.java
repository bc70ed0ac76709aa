// Stands in for the engine's UZModule: the base class the engine loads a module through.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {

	private final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
	}

	public Context context() {
		return mWebView.getContext();
	}

	/** The engine calls it when the page that loaded the module goes away. */
	protected void onClean() {
	}

	/** A path without a scheme comes back as it is; fs://x is x under the app's files folder. */
	public String makeRealPath(String path) {
		if (path.startsWith("fs://")) {
			return new File(context().getFilesDir(), path.substring(5)).getAbsolutePath();
		}
		return path;
	}
}
