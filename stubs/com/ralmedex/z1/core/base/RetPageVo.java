// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: the answer of a list query.
package com.ralmedex.z1.core.base;

import java.util.List;

public class RetPageVo extends RetVo {
	public static RetPageVo getNewInstance(retstate state, String msg, List<?> list) {
		return fill(new RetPageVo(), state, msg, list);
	}
}
