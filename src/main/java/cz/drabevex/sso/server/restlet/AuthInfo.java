/*
 * Pairs a user with their roles and records when the entry was last used; touch refreshes the
 * timestamp, which starts at creation time.
 */
package cz.drabevex.sso.server.restlet;

import cz.drabevex.sso.services.UserInfo;

import java.util.List;

import org.restlet.security.Role;

/**
 * Authorization information.
 */
class AuthInfo {

	private final UserInfo user;
	private final List<Role> roles;

	AuthInfo(UserInfo user, List<Role> roles) {
		this.user = user;
		this.roles = roles;
	}

	void touch() {
		lastAccess = System.currentTimeMillis();
	}

	UserInfo getUser() {
		return user;
	}

	long getLastAccess() {
		return lastAccess;
	}

	List<Role> getRoles() {
		return roles;
	}

	private long lastAccess = System.currentTimeMillis();

}
