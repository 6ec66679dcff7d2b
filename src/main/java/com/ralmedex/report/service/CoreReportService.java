/*
 * Adds copying of chosen reports from a source organization to destination organizations on top of
 * the generic entity operations.
 */
package com.ralmedex.report.service;

import com.ralmedex.report.entity.CoreReport;
import com.ralmedex.z1.core.base.BaseService;

import java.util.List;

public interface CoreReportService extends BaseService<CoreReport> {
	void copyTo(List<String> sourceidList, List<String> desOrgidList, String sourceOrgid) throws Exception;
}
