// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: the generic service.
package com.ralmedex.z1.core.base;

import java.util.List;
import java.util.Map;

public interface BaseService<T> {
	T getEntity(String id) throws Exception;

	List<T> findList(Map<String, Object> params) throws Exception;

	int removeByIds(List<String> ids) throws Exception;

	T addEntity(T entity) throws Exception;

	int modify(T entity) throws Exception;
}
