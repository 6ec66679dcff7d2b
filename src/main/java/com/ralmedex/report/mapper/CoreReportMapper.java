/*
 * Adds report-specific statements to the generic mapper: full and selective insert, selective
 * update by key, fetch by a list of ids, and count by conditions.
 */
package com.ralmedex.report.mapper;

import com.ralmedex.report.entity.CoreReport;
import com.ralmedex.z1.core.base.BaseMapper;

import java.util.List;
import java.util.Map;

public interface CoreReportMapper extends BaseMapper<CoreReport> {
	int insert(CoreReport entity);

	int insertSelective(CoreReport entity);

	int updateByPrimaryKeySelective(CoreReport entity);

	List<CoreReport> selectAll(List<String> rwids);

	int selectCountByCondition(Map<String, Object> params);
}
