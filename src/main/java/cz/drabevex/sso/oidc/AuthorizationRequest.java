/*
 * Captures the OIDC authorization endpoint parameters from a Restlet form and keeps the raw query
 * string so it can be passed on again. It also checks that the minimum fields for the code flow
 * are present.
 */
package cz.drabevex.sso.oidc;

import org.eclipse.jetty.util.StringUtil;
import org.restlet.data.Form;

public class AuthorizationRequest {

	private final String responseType;
	private final String clientId;
	private final String redirectURI;
	private final String scope;
	private final String state;
	private final String nonce;
	private String requestParameters;

	/**
	 * Absent parameters become empty strings, except scope, which defaults to openid.
	 */
	public AuthorizationRequest(Form form, String requestParameters) {
		responseType = form.getFirstValue("response_type", "");
		clientId = form.getFirstValue("client_id", "");
		redirectURI = form.getFirstValue("redirect_uri", "");
		scope = form.getFirstValue("scope", "openid");
		state = form.getFirstValue("state", "");
		nonce = form.getFirstValue("nonce", "");
		this.requestParameters = requestParameters;
	}

	public String getResponseType() {
		return responseType;
	}

	public String getClientId() {
		return clientId;
	}

	public String getRedirectURI() {
		return redirectURI;
	}

	public String getScope() {
		return scope;
	}

	public String getState() {
		return state;
	}

	public String getNonce() {
		return nonce;
	}

	/**
	 * Invalid unless response_type is exactly code and both client_id and redirect_uri are
	 * non-blank; for example, response_type token is rejected.
	 */
	public boolean isInvalid() {
		return ("code".compareTo(responseType) != 0) || StringUtil.isBlank(clientId) || StringUtil.isBlank(redirectURI);
	}

	public void appendURIParameters(StringBuilder bld) {
		bld.append(requestParameters);
	}

	public String getRequestParameters() {
		return requestParameters;
	}

}
