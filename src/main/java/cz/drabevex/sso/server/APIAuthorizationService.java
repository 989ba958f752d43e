/*
 * Decides whether a request may use the API. It builds a map from API key to authorization out of
 * every enabled apiAuth config section, finds the key that a request supplies, and hands the
 * per-key IP check to that authorization. When API authentication is not required, every request
 * passes.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.Header;
import org.restlet.engine.adapter.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIAuthorizationService {

	private static final Logger log = LoggerFactory.getLogger(APIAuthorizationService.class);
	/**
	 * Keyed by the API key; a later section with the same key replaces the earlier one.
	 */
	private final Map<String, APIAuthorization> authorizations = new TreeMap<>();
	private final boolean apiAuthRequired;

	public APIAuthorizationService(Config config) {

		apiAuthRequired = config.getBoolean("apiAuthRequired");
		List<ConfigSection> auths = config.getInstances("apiAuth");

		for (ConfigSection auth : auths) {
			if (auth.getBoolean("enabled")) {
				APIAuthorization aa = new APIAuthorization(auth);
				addAuthorization(aa);
			}
		}
	}

	private void addAuthorization(APIAuthorization aa) {
		authorizations.put(aa.getKey(), aa);
	}

	public boolean hasAccess(Request request) {
		boolean ret = false;

		String key = getAccessKey(request);
		String rootPath = request.getRootRef().getPath();
		// Assumes the resource path begins with the root path. Example: root / and resource
		// /api/userByIP/myip give api/userByIP/myip.
		String relativePath = request.getResourceRef().getPath().substring(rootPath.length());
		// no API key needed when not required or for the own IP lookup
		if (!apiAuthRequired || "api/userByIP/myip".equals(relativePath)) {
			ret = true;
		} else if (key != null) {
			// authorization login required, API key provided
			APIAuthorization auth = getAuthorization(key);
			if (auth != null) {
				// valid authorization key
				ret = auth.hasAccess(request);
				// add authorization into request
				request.getAttributes().put("apiAuthorization", auth);
			} else {
				if (log.isDebugEnabled()) {
					log.debug(request.getClientInfo().getAddress() + " provided invalid API key -> access forbidden");
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(request.getClientInfo().getAddress() + " provided no API key -> access forbidden");
			}
		}

		return ret;
	}

	private APIAuthorization getAuthorization(String key) {
		return authorizations.get(key);
	}

	/**
	 * The key is searched in order: the apiKey request attribute, the key query parameter, then
	 * the API-key header. The first non-null value wins.
	 */
	private String getAccessKey(Request request) {

		String key = (String) request.getAttributes().get("apiKey");
		if (key == null) {
			// no apiKey in path try query parameter
			Form form = request.getResourceRef().getQueryAsForm();
			key = form.getFirstValue("key");

			//not found, try header KeyShieldSSO-APIKey
			if (key == null) {
				// Reaching the header lookup requires the request to be an HttpRequest; otherwise
				// the cast throws ClassCastException.
				HttpRequest httpReq = (HttpRequest) request;
				Header keyHeader = httpReq.getHeaders().getFirst("KeyShieldSSO-APIKey");
				if (keyHeader != null) {
					key = keyHeader.getValue();
				}
			}
		}
		return key;
	}
}
