/*
 * Entry point for showing a report: the report id, template variables and HTTP response pass
 * unchanged to the CoreReportProcessor bean named coreJxlsReportProcessorImpl, and that
 * processor's string result is returned.
 */
package com.ralmedex.report.service.impl;

import com.ralmedex.report.service.CoreReportProcessor;
import com.ralmedex.report.service.CoreReportServerService;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional(rollbackFor = Exception.class)
@Service
public class CoreReportServerServiceImpl implements CoreReportServerService {
	/**
	 * The qualifier selects which CoreReportProcessor implementation does the rendering.
	 */
	@Qualifier("coreJxlsReportProcessorImpl")
	@Autowired
	CoreReportProcessor  coreReportProcessor;
	@Override
	public String show(String reportId,Map<String,Object> variables,HttpServletResponse response) throws Exception {
		return coreReportProcessor.process(reportId,variables,response);
	}

}
