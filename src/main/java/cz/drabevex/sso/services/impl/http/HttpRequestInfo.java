/*
 * Holds a request with its event label, optional user and request type, passing them to the
 * completion hook.
 */
package cz.drabevex.sso.services.impl.http;

import cz.drabevex.sso.services.UserInfo;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpRequestInfo {
	private final String evt;
	private final HttpRequestBase request;
	private final UserInfo user;
	private final String reqType;

	public HttpRequestInfo(String evt, HttpRequestBase request, UserInfo user, String reqType) {
		this.evt = evt;
		this.request = request;
		this.user = user;
		this.reqType = reqType;
	}

	public HttpRequestBase getRequest() {
		return request;
	}

	public String getEvt() {
		return evt;
	}

	public UserInfo getUser() {
		return user;
	}

	public String getReqType() {
		return reqType;
	}

	@Override
	public String toString() {
		// For example "(change/abc GET " followed by the URI and ")", as seen in debug logs.
		return "(" + reqType + "/" + evt + " " + request.getMethod() + " " + request.getURI() + ")";
	}
}
