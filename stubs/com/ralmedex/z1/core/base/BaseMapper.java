// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: the generic MyBatis mapper.
package com.ralmedex.z1.core.base;

import java.util.List;
import java.util.Map;

public interface BaseMapper<T> {
	T selectByPrimaryKey(String id);

	List<T> selectList(Map<String, Object> params);

	int deleteByIds(List<String> ids);
}
