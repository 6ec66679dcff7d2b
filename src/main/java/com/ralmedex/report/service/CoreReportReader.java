/*
 * Declares loading a report by id as a name and a template stream.
 */
package com.ralmedex.report.service;

import com.ralmedex.report.service.impl.CoreReportDbReaderImpl.RetReport;

public interface CoreReportReader {
	RetReport createReport(String reportId) throws Exception;
}
