/*
 * Immutable holder of a username and session id, filled either directly or from a RadiusRequest.
 */
package cz.drabevex.sso.radius;

public class AuthInfo {

	private final String username;
	private final String sessionId;
	
	public AuthInfo(String username, String sessionId) {
		super();
		this.username = username;
		this.sessionId = sessionId;
	}
	
	/**
	 * Copies both values from the request once, at construction, through the two-argument
	 * constructor.
	 */
	public AuthInfo(RadiusRequest request) {
		this(request.getUsername(), request.getSessionId());
	}

	public String getUsername() {
		return username;
	}

	public String getSessionId() {
		return sessionId;
	}
}
