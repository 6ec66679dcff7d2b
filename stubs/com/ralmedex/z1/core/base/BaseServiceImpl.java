// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: reads and deletes through the entity's mapper.
package com.ralmedex.z1.core.base;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseServiceImpl<T> implements BaseService<T> {
	@Autowired
	BaseMapper<T> baseMapper;

	@Override
	public T getEntity(String id) throws Exception {
		return baseMapper.selectByPrimaryKey(id);
	}

	@Override
	public List<T> findList(Map<String, Object> params) throws Exception {
		return baseMapper.selectList(params);
	}

	@Override
	public int removeByIds(List<String> ids) throws Exception {
		return baseMapper.deleteByIds(ids);
	}
}
