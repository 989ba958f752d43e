/*
 * Serves the OIDC authorization endpoint. The query string is parsed into an
 * `AuthorizationRequest` and checked against the client profile registered for its client id.
 * Afterwards the user agent is redirected in one of three ways: back with an error, to the login
 * page, or to a URI carrying an authorization code. An unknown client or an unregistered redirect
 * URI is answered with a 400 instead of a redirect. As a result, error redirects only go to a
 * redirect URI that matched the client's configuration.
 */
package cz.drabevex.sso.server.resources.oidc;

import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.sso.oidc.AuthorizationRequest;
import cz.drabevex.sso.oidc.OIDCClientProfile;
import cz.drabevex.sso.oidc.OIDCService;
import cz.drabevex.sso.server.resources.APIResource;
import cz.drabevex.sso.services.UserInfo;

import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationResource extends APIResource {
	private static final Logger log = LoggerFactory.getLogger(AuthorizationResource.class);

	@Get
	public Representation authorize() {
		try {
			// The logging context is reset in `finally` on every path, including the exception
			// thrown by `fail`.
			setLoggingContext("oidc");
			Request request = getRequest();
			Form form = request.getResourceRef().getQueryAsForm();
			// The raw query is kept so it can be forwarded unchanged to the login page.
			String requestParameters = request.getResourceRef().getQuery();

			AuthorizationRequest authorizationRequest = new AuthorizationRequest(form, requestParameters);
			log.debug("received OIDC authorizationRequest: " + JsonUtils.toString(authorizationRequest));
			OIDCService oidcService = locator.getOidcService();
			OIDCClientProfile oidcClient = oidcService.getServiceProviderProfileByClientId(authorizationRequest.getClientId());
			if(oidcClient == null) {
				log.debug("OIDC client configuration with id='"+authorizationRequest.getClientId()+"' not found!");
				// `fail` always throws, so the following return is never reached.
				fail("unauthorized_client");
				return null;
			} else if (!oidcClient.matchRedirectURI(authorizationRequest.getRedirectURI())) {
				log.debug("OIDC redirect uri '"+authorizationRequest.getRedirectURI()+"' was not found in client configuration (id='"+authorizationRequest.getClientId()+"')!");
				fail("unauthorized_client");
				return null;
			} else if (authorizationRequest.isInvalid()) {
				return redirectToError(authorizationRequest.getRedirectURI(), authorizationRequest.getState(), "invalid_request");
			} else {
				UserInfo user = getRequestUserInfo("*");
				// A user info without a screen name counts as not authenticated.
				if(user.getScreenName()==null) {
					log.debug("user is not authenticated -> redirect to login page");
					return redirectToLogin(authorizationRequest);
				} else {
					log.debug("user is authenticated -> redirect to '"+authorizationRequest.getRedirectURI()+"' with authorization code");
					redirectTemporary(oidcService.makeRedirectWithAuthorizationCodeURI(authorizationRequest, user));
					return null;
				}
			}
		} finally {
			resetLoggingContext();
		}
	}
	
	private Representation redirectToLogin(AuthorizationRequest authorizationRequest)	{
		// For example, the query "client_id=a&state=x" gives "../login.page?client_id=a&state=x",
		// which lets the login form rebuild the same request.
		StringBuilder redirectBuilder = new StringBuilder("../login.page?" + authorizationRequest.getRequestParameters());
		if (log.isDebugEnabled()) {
			log.debug("redirecting OIDC user agent to login page '"+redirectBuilder.toString()+"'");
		}
		redirectTemporary(redirectBuilder.toString());
		return null;
		
	}
	
	private Representation redirectToError(String redirectURI, String state, String error) {
		StringBuilder redirectBuilder = new StringBuilder(redirectURI);
		redirectBuilder.append(redirectURI.indexOf('?') >= 0 ? "&error=" : "?error=").append(error);
		if(!state.isEmpty()) {
			redirectBuilder.append("&state=").append(state);
		}
		if (log.isDebugEnabled()) {
			log.debug("redirecting OIDC user agent with error '"+error+"' to '"+redirectBuilder.toString()+"'");
		}
		redirectTemporary(redirectBuilder.toString());
		return null;
	}
	
	/**
	 * Logs the message at error level and aborts the request with 400 Bad Request, using the
	 * message as the reason.
	 */
	public void fail(String msg) {
		log.error(msg);
		throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, msg);
	}

}
