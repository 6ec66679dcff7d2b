// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: the application context.
package com.ralmedex.z1.core.context;

import com.ralmedex.z1.core.security.service.SecurityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Context {
	private static Context instance;
	@Autowired
	public SecurityService securityService;

	public Context() {
		instance = this;
	}

	public static Context getInstance() {
		return instance;
	}
}
