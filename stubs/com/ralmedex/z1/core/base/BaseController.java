// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: the base of its controllers.
package com.ralmedex.z1.core.base;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

public class BaseController {
	protected void setResponseContentTypeAndStatus(HttpServletResponse response, MediaType mediaType,
			HttpStatus status) {
		response.setContentType(mediaType.toString());
		response.setStatus(status.value());
	}

	protected void writeJsonToResponse(HttpServletResponse response, Object obj) throws IOException {
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(JSON.toJSONString(obj));
	}
}
