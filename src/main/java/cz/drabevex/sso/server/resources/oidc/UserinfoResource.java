/*
 * Returns OIDC userinfo claims for a bearer access token, over GET or POST. Both handlers pass the
 * raw Authorization value to OIDCService. The service resolves it into authorization data holding
 * the user and the client id. fillUserinfo then writes the claims into the cleared inherited
 * result, and jsonResult() renders it. Token errors map to an unauthorized body and other failures
 * to a server_error body.
 */
package cz.drabevex.sso.server.resources.oidc;

import cz.drabevex.sso.oidc.AuthorizationCodeData;
import cz.drabevex.sso.oidc.OIDCService;
import cz.drabevex.sso.server.resources.APIResource;
import cz.drabevex.sso.services.UserInfo;

import io.jsonwebtoken.JwtException;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Userinfo.
 */
public class UserinfoResource extends APIResource {

	private static final Logger log = LoggerFactory.getLogger(UserinfoResource.class);

	@Get
	public Representation retrieveToken(Representation entity) {

		locator.getConfig();
		OIDCService oidcService = locator.getOidcService();
		ChallengeResponse auth = getRequest().getChallengeResponse();

		try {

			// A missing token is thrown as JwtException on purpose, so it reaches the same
			// unauthorized branch as an invalid token.
			if (auth == null || auth.getRawValue() == null) {
				throw new JwtException("Missing authentication Bearer tokent!");
			}
			if (auth.getScheme() == null) {
				throw new JwtException("Missing authentication scheme information! Authorization: " + auth.toString());
			}
			// A scheme other than Bearer is only logged; the raw value is still passed on for
			// validation.
			if (!auth.getScheme().getTechnicalName().equals(ChallengeScheme.HTTP_OAUTH_BEARER.getTechnicalName())) {
				log.debug("userinfo endpoint- Unsupported authentication scheme '" + auth.getScheme().getTechnicalName() + "'!");
			}

			// Resolution failures that surface as JwtException or IllegalArgumentException are
			// reported as an invalid token, not as a server error.
			AuthorizationCodeData authData = oidcService.userInforFromAccessToken(auth.getRawValue());

			UserInfo user = authData.getUser();
			String clientId = authData.getAuthorizationRequest().getClientId();

			result.clear(); // clear previous results
			oidcService.fillUserinfo(result, user, clientId);

			Representation ret = jsonResult();
			if (log.isDebugEnabled()) {
				log.debug("OIDC userinfo response: " + ret.getText());
			}
			return ret;

		} catch (JwtException | IllegalArgumentException e) {
			log.warn("Failed to get userinfo: " + e.getMessage());
			return unauthorized("Invalid or missing access token.");
		} catch (Exception e) {
			log.error("Failed to get userinfo.", e);
			return serverError("Failed to get userinfo.");
		}

	}

	/**
	 * The POST variant skips both scheme checks and accepts any Authorization value whose raw form
	 * is present; otherwise it follows the GET flow.
	 */
	@Post
	public Representation retrieveTokenUsingPOST(Representation entity) {

		locator.getConfig();
		OIDCService oidcService = locator.getOidcService();
		ChallengeResponse auth = getRequest().getChallengeResponse();

		try {
			if (auth == null || auth.getRawValue() == null) {
				throw new JwtException("Missing authentication Bearer tokent!");
			}

			AuthorizationCodeData authData = oidcService.userInforFromAccessToken(auth.getRawValue());

			UserInfo user = authData.getUser();
			String clientId = authData.getAuthorizationRequest().getClientId();

			result.clear(); // clear previous results
			oidcService.fillUserinfo(result, user, clientId);

			Representation ret = jsonResult();
			if (log.isDebugEnabled()) {
				log.debug("OIDC userinfo response: " + ret.getText());
			}
			return ret;

		} catch (JwtException | IllegalArgumentException e) {
			log.warn("Failed to get userinfo: " + e.getMessage());
			return unauthorized("Invalid or missing access token.");
		} catch (Exception e) {
			log.error("Failed to get userinfo.", e);
			return serverError("Failed to get userinfo.");
		}

	}

	private Representation unauthorized(String message) {
		result.put("error", "unauthorized");
		result.put("error_description", message);
		return jsonResult();
	}

	private Representation serverError(String message) {
		result.put("error", "server_error");
		result.put("error_description", message);
		return jsonResult();
	}
}
