/*
 * Lets a profile report each user it issues an authentication assertion for.
 */
package cz.drabevex.sso.services.impl.jwt;

import cz.drabevex.sso.services.UserInfo;

public interface JwtAuthCallback {

	public void onAuth(UserInfo user);
}
