// Stand-in for the maker's z1 sign-in service, which is not rebuilt: one signed-in user, set in application.properties.
package com.ralmedex.z1.core.security.service;

import com.ralmedex.z1.core.security.entity.UserVo;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SecurityService {
	@Value("${z1.user.orgid:9C876276D8884BFF94DF343E2A4EED7D}")
	String orgId;
	@Value("${z1.user.tokenid}")
	String tokenId;

	public UserVo getCurrentUser() {
		return new UserVo(tokenId, orgId);
	}
}
