// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: browser checks.
package com.ralmedex.z1.core.util;

import javax.servlet.http.HttpServletRequest;

public class WebUtils {
	public static boolean isIEBrowser(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		return userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"));
	}
}
