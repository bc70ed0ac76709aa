// Stands in for the engine's UZCoreUtil: only delete(File), which the module calls.
package com.uzmap.pkg.uzcore;

import java.io.File;

public class UZCoreUtil {

	/** Deletes a file, or a folder with all it holds. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
