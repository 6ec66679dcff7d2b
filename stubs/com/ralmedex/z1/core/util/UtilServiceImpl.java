// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: ids.
package com.ralmedex.z1.core.util;

import java.util.UUID;

public class UtilServiceImpl {
	/** 32 upper-case hex characters */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
