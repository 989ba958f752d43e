/*
 * Holds one API key's configuration: the key, its default API level, whether sending messages is
 * allowed, and optional sets of permitted client IPs and connectors. hasAccess gates requests by
 * client IP, and filterUserInfo trims user data for connectors outside the permitted set.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.sso.server.resources.APILevel;
import cz.drabevex.sso.services.UserInfo;

import java.util.Set;
import java.util.TreeSet;

import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIAuthorization {

	private static final Logger log = LoggerFactory.getLogger(APIAuthorization.class);
	private final String key;
	private final boolean sendMessageAllowed;
	private final Set<String> authIPAddress;
	private final Set<String> authConnectors;
	private final APILevel defautlApiLevel;

	public APIAuthorization(ConfigSection auth) {
		this.key = auth.get("apiKey");
		// valueOf throws IllegalArgumentException when the configured name matches no APILevel
		// constant.
		defautlApiLevel = APILevel.valueOf(auth.get("defaultApiLevel"));
		Set<String> ips = StringList.toLowercaseSet(auth.getValues("authIPAddress"));
		Set<String> conns = StringList.toLowercaseSet(auth.getValues("authConnectors"));
		// A missing IP or connector list becomes an empty set, which the checks below treat as no
		// restriction.
		if (ips == null) {
			this.authIPAddress = new TreeSet<>();
		} else {
			this.authIPAddress = ips;
		}
		if (conns == null) {
			this.authConnectors = new TreeSet<>();
		} else {
			this.authConnectors = conns;
		}
		this.sendMessageAllowed = auth.getBoolean("sendMessageAllowed");
	}

	public boolean hasAccess(Request request) {
		boolean ret = false;
		String clientIP = request.getClientInfo().getAddress();
		// An empty IP set admits every client; otherwise the client address must be in the set. On
		// success this object is stored in the request attributes under APIAuthorization.
		if (authIPAddress.isEmpty() || authIPAddress.contains(clientIP)) {
			// add authorization into request
			request.getAttributes().put("APIAuthorization", this);
			ret = true;
		} else {
			if (log.isDebugEnabled()) {
				log.debug(clientIP + " access not allowed for this API key -> access forbidden");
			}
		}
		return ret;
	}

	public String getKey() {
		return key;
	}

	public Set<String> getAuthIPAddress() {
		return authIPAddress;
	}

	public Set<String> getAuthConnectors() {
		return authConnectors;
	}

	/** filters user info based on authorized conectors */
	public UserInfo filterUserInfo(UserInfo user) {
		// Connector IDs are compared lowercased. Example: with permitted connectors {ldap1}, a
		// user from LDAP1 is returned unchanged, while one from ad2 is replaced by a new UserInfo
		// built from the IP address alone.
		String connectorId = user.getConnectorID();
		//empty allowed connectors, allows all, null connector allowed
		if (connectorId == null
				|| authConnectors.isEmpty()
				|| authConnectors.contains(user.getConnectorID().toLowerCase())) {
			return user;
		} else {
			return new UserInfo(user.getIpAddress());
		}
	}

	public boolean isSendMessageAllowed() {
		return sendMessageAllowed;
	}

	public APILevel getDefautlApiLevel() {
		return defautlApiLevel;
	}
}
