package com.ralmedex.report.service.impl;

import com.ralmedex.report.service.CoreReportProcessor;
import com.ralmedex.report.service.CoreReportReader;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.jxls.common.Context;
import org.jxls.jdbc.JdbcHelper;
import org.jxls.util.JxlsHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Service;

/** JXLS 报表：模板中可用各请求参数，以及 jdbc（JdbcHelper）自行查询 */
@Service
public class CoreJxlsReportProcessorImpl implements CoreReportProcessor {
	@Autowired
	CoreReportReader coreReportReader;
	@Autowired
	DataSource dataSource;

	@Override
	public String process(String reportId, Map<String, Object> variables, HttpServletResponse response)
			throws Exception {
		CoreReportDbReaderImpl.RetReport rp = coreReportReader.createReport(reportId);
		String fileName = rp.getReportName() + "." + variables.get("format");
		response.setHeader("Content-Disposition",
				"attachment; filename=" + new String(fileName.getBytes("UTF-8"), "iso-8859-1"));
		Context context = new Context(variables);
		Connection conn = DataSourceUtils.getConnection(dataSource);
		try {
			context.putVar("jdbc", new JdbcHelper(conn));
			JxlsHelper.getInstance().processTemplate(rp.getStream(), response.getOutputStream(), context);
		} finally {
			DataSourceUtils.releaseConnection(conn, dataSource);
		}
		return fileName;
	}
}
