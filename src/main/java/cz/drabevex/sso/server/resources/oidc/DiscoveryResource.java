/*
 * Serves OpenID Connect discovery metadata as JSON. Each endpoint is the configured
 * oidcrp.issuerURL with a fixed suffix, so the issuer must end with a slash; for example, an
 * issuer ending in /sso/ gives /sso/oauth2/token. The response types, the public subject type and
 * RS256 signing are fixed.
 */
package cz.drabevex.sso.server.resources.oidc;

import cz.drabevex.libs.config.Config;
import cz.drabevex.sso.server.resources.APIResource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class DiscoveryResource extends APIResource {

	@Get("json")
	public Representation getConfiguration() {
	    Config config = locator.getConfig();
	    String baseUrl = config.get("oidcrp.issuerURL");

		result.put("issuer",  baseUrl);
		result.put("authorization_endpoint", baseUrl + "oauth2/authorize");
		result.put("token_endpoint", baseUrl + "oauth2/token");
		result.put("userinfo_endpoint", baseUrl + "oauth2/userinfo");
		result.put("jwks_uri", baseUrl + "oauth2/jwks");
		result.put("response_types_supported", new String[] { "code", "id_token", "token id_token" });
		result.put("subject_types_supported", new String[] { "public" });
		result.put("id_token_signing_alg_values_supported", new String[] { "RS256" });

		return jsonResult();
	}

}
