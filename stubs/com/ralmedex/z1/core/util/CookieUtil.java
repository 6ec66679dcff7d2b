// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: cookies.
package com.ralmedex.z1.core.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieUtil {
	public static void setCookie(String name, String value, int maxAge, HttpServletRequest request,
			HttpServletResponse response) {
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		cookie.setPath(request.getContextPath() + "/");
		response.addCookie(cookie);
	}
}
