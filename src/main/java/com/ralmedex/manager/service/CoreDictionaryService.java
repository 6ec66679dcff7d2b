/*
 * Declares a lookup that returns dictionary key/value items for a map of query parameters.
 */
package com.ralmedex.manager.service;

import com.ralmedex.z1.core.base.BaseKeyValue;

import java.util.List;
import java.util.Map;

public interface CoreDictionaryService {
	List<BaseKeyValue> getDictionary(Map<String, Object> params);
}
