/*
 * Exchanges an authorization code for tokens at the OIDC token endpoint. The POST handler reads
 * code, client_id, client_secret and redirect_uri from the form body. Credentials in the
 * Authorization header replace the client pair from the body. It then asks OIDCService to validate
 * the client and resolve the code before issuing an access token and an ID token. Every response,
 * error or success, is built in the inherited result and rendered by jsonResult().
 */
package cz.drabevex.sso.server.resources.oidc;

import cz.drabevex.sso.oidc.AuthorizationCodeData;
import cz.drabevex.sso.oidc.OIDCService;
import cz.drabevex.sso.server.resources.APIResource;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.Form;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token Resource
 */
public class TokenResource extends APIResource {

	private static final Logger log = LoggerFactory.getLogger(TokenResource.class);

	/**
	 * GET only logs the call and returns no representation; the code exchange happens only through
	 * POST.
	 */
	@Get
	public Representation retrieveTokenGet(Representation entity) {
		log.info("OIDC GET");
		return null;
	}

	@Post
	public Representation retrieveToken(Representation entity) {
		OIDCService oidcService = locator.getOidcService();
		Form form = new Form(entity);

		String authorizationCode = form.getFirstValue("code");
		String clientId = form.getFirstValue("client_id");
		String clientSecret = form.getFirstValue("client_secret");
		String redirectUri = form.getFirstValue("redirect_uri");

		ChallengeResponse resp = getRequest().getChallengeResponse();
		// Missing body credentials are only logged here; rejection, if any, comes from
		// validateClient below, after the header may have supplied them.
		if (clientId == null || clientSecret == null) {
			log.debug("OIDC token endpoint - no credentials in request body");
		}

		// credentials from the Authorization header take precedence over the request body
		if (resp != null) {
			// A header is accepted only when its secret algorithm is "NONE" and a secret is
			// present; any other header rejects the request even when the body holds valid
			// credentials.
			if (!"NONE".equals(resp.getSecretAlgorithm()) || resp.getSecret() == null) {
				log.debug("OIDC token endpoint - Unsupported Authorization type '" + resp.getSecretAlgorithm() + "'");
				return unauthorized("Unsupported authorization type");
			}

			clientId = resp.getIdentifier();
			clientSecret = new String(resp.getSecret());

		} else {
			log.debug("OIDC token endpoint - no Authorization credentials in request headers");
		}

		try {

			log.debug("OIDC token endpoint - validating request credentials for clientId=" + clientId);
			if (!oidcService.validateClient(clientId, clientSecret)) {
				return unauthorized("Invalid client credentials");
			}

			AuthorizationCodeData authCodeData = oidcService.getAuthorizationCodeData(authorizationCode);
			// The code must resolve and its stored redirect URI must match the one sent exactly; a
			// request without redirect_uri fails here because equals(null) is false.
			if (authCodeData == null || !authCodeData.getRedirectUri().equals(redirectUri)) {
				return unauthorized("Invalid authorization code or redirect URI");
			}

			String accessToken = oidcService.createAccessToken(authCodeData, clientId);
			String idToken = oidcService.createIdToken(authCodeData, clientId);

			result.put("access_token", accessToken);
			result.put("id_token", idToken);
			result.put("token_type", "Bearer");
			result.put("expires_in", oidcService.getAccessTokenTimeout());

			Representation ret = jsonResult();
			if (log.isDebugEnabled()) {
				log.debug("OIDC token response sent for clientId=" + clientId);
			}
			return ret;

		} catch (Exception e) {
			log.error("Failed to retrieve tokens", e);
			return serverError("Failed to retrieve tokens");
		}
	}

	private Representation unauthorized(String message) {
		result.put("error", "unauthorized");
		result.put("error_description", message);
		log.debug("OIDC token endpoint - sending error response '" + message + "'");
		return jsonResult();
	}

	private Representation serverError(String message) {
		result.put("error", "server_error");
		result.put("error_description", message);
		log.debug("OIDC token endpoint - sending error response '" + message + "'");
		return jsonResult();
	}
}
