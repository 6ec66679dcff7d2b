/*
 * Reads the key and value columns of one dictionary's rows through Spring's JdbcTemplate and turns
 * each row into a key/value pair.
 */
package com.ralmedex.manager.service.impl;

import com.ralmedex.manager.service.CoreDictionaryService;
import com.ralmedex.z1.core.base.BaseKeyValue;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CoreDictionaryServiceImpl implements CoreDictionaryService {
	@Autowired
	JdbcTemplate jdbcTemplate;

	/** 字典项：params 的 RWID 为字典ID */
	@Override
	public List<BaseKeyValue> getDictionary(Map<String, Object> params) {
		// Rows come back in result-set order, one pair each. When no row matches, the list is
		// empty, not null.
		return jdbcTemplate.query("SELECT DCMX_KEY,ZDZ_ZIDZ FROM CORE_DICTIONARY WHERE RWID = ?",
				(rs, i) -> new BaseKeyValue(rs.getString("DCMX_KEY"), rs.getString("ZDZ_ZIDZ")), params.get("RWID"));
	}
}
