/*
 * Bundles an authorization request with the user it was granted for. A later token exchange can
 * then read the nonce, redirect URI, state and scope through delegating getters, without holding
 * the original request separately.
 */
package cz.drabevex.sso.oidc;

import cz.drabevex.sso.services.UserInfo;

public class AuthorizationCodeData {

	private final AuthorizationRequest authorizationRequest;
	private final UserInfo user;

	public AuthorizationCodeData(AuthorizationRequest authorizationRequest, UserInfo user) {
		this.authorizationRequest = authorizationRequest;
		this.user = user;
	}

	public String getNonce() {
		return authorizationRequest.getNonce();
	}

	public String getRedirectUri() {
		return authorizationRequest.getRedirectURI();
	}

	public String getState() {
		return authorizationRequest.getState();
	}

	public String getScope() {
		return authorizationRequest.getScope();
	}

	public UserInfo getUser() {
		return user;
	}

	public AuthorizationRequest getAuthorizationRequest() {
		return authorizationRequest;
	}

}
