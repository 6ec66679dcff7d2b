/*
 * Declares showing a report by id with request variables, writing to the response and returning a
 * string.
 */
package com.ralmedex.report.service;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface CoreReportServerService {
	String show(String reportId, Map<String, Object> variables, HttpServletResponse response) throws Exception;
}
