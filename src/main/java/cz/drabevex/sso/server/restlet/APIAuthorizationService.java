package cz.drabevex.sso.server.restlet;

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

/**
 * API authorization.
 */
public class APIAuthorizationService {

	private static final Logger log = LoggerFactory.getLogger(APIAuthorizationService.class);

	private final Map<String, APIAuthorization> authorizations = new TreeMap<String, APIAuthorization>();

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

	/**
	 * Checks whether client request has access to portal based on IP Address, API key.
	 *
	 * @return True when request has API key and has access from its own IP
	 */
	public boolean hasAccess(Request request) {
		boolean ret = false;
		String key = getAccessKey(request);

		String rootPath = request.getRootRef().getPath();
		String relativePath = request.getResourceRef().getPath().substring(rootPath.length());

		if (!apiAuthRequired || "api/userByIP/myip".equals(relativePath)) {
			// non-restricted access: APIAuthorization is set only if key presents and is valid ...
			ret = true;
			APIAuthorization auth = getAuthorization(key);
			if (auth != null) {
				// .. but detailed access rights are checked when key presents and is valid
				ret = auth.hasAccess(request);
				request.getAttributes().put("apiAuthorization", auth);
			}
		} else if (key != null) {
			// restricted access starts here ...
			APIAuthorization auth = getAuthorization(key);
			if (auth != null) {
				ret = auth.hasAccess(request);
				request.getAttributes().put("apiAuthorization", auth);
			} else {
				if (log.isDebugEnabled()) {
					log.debug(request.getClientInfo().getAddress() + " provided invalid API key (" + key + ") -> access forbidden");
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(request.getClientInfo().getAddress() + " provided no API key -> access forbidden");
			}
		}

		return ret;
	}

	/**
	 * Get API authorization for the key. Returns null if key is not valid.
	 *
	 * @param key The API key to check
	 * @return Returns the API authorization for this key or null if the key is not found.
	 */
	private APIAuthorization getAuthorization(String key) {
		if (key == null) {
			return null;
		}
		return authorizations.get(key);
	}

	/**
	 * Gets API key from request attributes, query parameters or request header if they exist.
	 */
	private String getAccessKey(Request request) {
		String key = (String) request.getAttributes().get("apiKey");
		if (key == null) {
			Form form = request.getResourceRef().getQueryAsForm();
			key = form.getFirstValue("key");

			if (key == null) {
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
