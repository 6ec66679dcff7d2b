// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: the signed-in user.
package com.ralmedex.z1.core.security.entity;

public class UserVo {
	private String tokenId;
	private String currentOrgId;

	public UserVo(String tokenId, String currentOrgId) {
		this.tokenId = tokenId;
		this.currentOrgId = currentOrgId;
	}

	public String getTokenId() {
		return tokenId;
	}

	public String getCurrentOrgId() {
		return currentOrgId;
	}
}
