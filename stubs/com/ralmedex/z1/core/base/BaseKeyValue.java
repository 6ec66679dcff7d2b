// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: one dictionary item.
package com.ralmedex.z1.core.base;

public class BaseKeyValue {
	private String DCMX_KEY;
	private String ZDZ_ZIDZ;

	public BaseKeyValue(String DCMX_KEY, String ZDZ_ZIDZ) {
		this.DCMX_KEY = DCMX_KEY;
		this.ZDZ_ZIDZ = ZDZ_ZIDZ;
	}

	public String getDCMX_KEY() {
		return DCMX_KEY;
	}

	public String getZDZ_ZIDZ() {
		return ZDZ_ZIDZ;
	}
}
