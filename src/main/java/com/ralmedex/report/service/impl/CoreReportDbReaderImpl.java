/*
 * Loads a report template's file bytes and name from the CORE_REPORT table for the current user's
 * organisation and returns them as a RetReport that holds an input stream over the bytes.
 * createReport first requires a logged-in user and takes that user's current org ID. It then finds
 * rows matching the id either directly by RWID or as this org's copy through SOURCEID. From those
 * rows it picks one the org may use. A null ORGID is read as a fixed default org ID that any org
 * may use.
 */
package com.ralmedex.report.service.impl;

import com.ralmedex.report.service.CoreReportReader;
import com.ralmedex.z1.core.context.Context;
import com.ralmedex.z1.core.security.entity.UserVo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional(rollbackFor = Exception.class)
@Service
public class CoreReportDbReaderImpl implements CoreReportReader {
	@Autowired
	JdbcTemplate jdbcTemplate;

	/**
	 * Pairs the template's byte stream with its REP_MINGC name so the caller gets both from one
	 * call.
	 */
	public static class RetReport {
		private InputStream stream;
		private String reportName;

		public static RetReport getInstance(InputStream stream, String reportName) {
			RetReport rp = new RetReport();
			rp.setStream(stream);
			rp.setReportName(reportName);
			return rp;
		}

		public String getReportName() {
			return reportName;
		}

		public void setReportName(String reportName) {
			this.reportName = reportName;
		}

		public InputStream getStream() {
			return stream;
		}

		public void setStream(InputStream stream) {
			this.stream = stream;
		}
	}

	@Override
	public RetReport createReport(String reportId) throws Exception {
		UserVo userVo = Context.getInstance().securityService.getCurrentUser();
		if (userVo == null) {
			throw new Exception("无法获取当前登录用户");
		}
		String orgid = userVo.getCurrentOrgId();
		// COALESCE turns a null ORGID into the fixed default ID so the checks below treat such
		// rows as usable by every org. The OR matches the template itself by RWID or a row of this
		// org whose SOURCEID equals the id; copyTo in CoreReportServiceImpl sets SOURCEID to the
		// copied row's RWID.
		String sql = "SELECT REP_FILEDATA,REP_MINGC,COALESCE(ORGID,'9C876276D8884BFF94DF343E2A4EED7D') ORGID FROM CORE_REPORT WHERE RWID = ? OR (ORGID = ? AND SOURCEID=?) ";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, reportId, orgid, reportId);
		if (list.size() == 0) {
			throw new Exception("未找到报表模板");
		}
		// A single match is returned only if it belongs to the default ID or to the user's org, so
		// another org's template fetched by RWID is refused.
		if (list.size() == 1) {
			Map<String, Object> map = list.get(0);
			String tempOrgid = (String) map.get("ORGID");
			if (!"9C876276D8884BFF94DF343E2A4EED7D".equals(tempOrgid) && !orgid.equals(tempOrgid)) {
				throw new Exception("无法获取报表模板");
			} else {
				byte[] reportFileBytes = (byte[]) map.get("REP_FILEDATA");
				InputStream retIn = new ByteArrayInputStream(reportFileBytes);
				String reportName = (String) map.get("REP_MINGC");
				return RetReport.getInstance(retIn, reportName);
			}
		} else {
			// With several matches, such as a default template found by RWID plus this org's copy
			// found by SOURCEID, only a row of the user's own org is returned, so the org's copy
			// wins.
			for (Map<String, Object> map : list) {
				String tempOrgid = (String) map.get("ORGID");
				if (orgid.equals(tempOrgid)) {
					byte[] reportFileBytes = (byte[]) map.get("REP_FILEDATA");
					InputStream retIn = new ByteArrayInputStream(reportFileBytes);
					String reportName = (String) map.get("REP_MINGC");
					return RetReport.getInstance(retIn, reportName);
				}
			}
		}
		// Reached when several rows matched but none belongs to the user's org.
		throw new Exception("无法获取报表模板");
	}

}
