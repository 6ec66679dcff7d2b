// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: stored file paths.
package com.ralmedex.z1.core.util;

import java.io.File;

public class FileUitls {
	public static final String SEPARATOR = File.separator;

	/** a stored relative path, under the working directory */
	public static String getRealPath(String path) {
		return new File(path).getAbsolutePath();
	}
}
