/*
 * Holds one API access entry read from a configuration section: its key, a default API level,
 * allowed client IP addresses and connector ids, and two permission flags. The IP and connector
 * lists are lowercased into sets, and an absent list becomes an empty set, which hasAccess and
 * filterUserInfo treat as no restriction. hasAccess checks the client address and records this
 * object on the request; filterUserInfo hides users of other connectors and strips the universal
 * password attribute unless it is allowed.
 */
package cz.drabevex.sso.server.restlet;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.sso.server.resources.APILevel;
import cz.drabevex.sso.services.UserInfo;

import java.util.Set;
import java.util.TreeSet;

import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorization rules for API access.
 */
public class APIAuthorization {

	private static final Logger log = LoggerFactory.getLogger(APIAuthorization.class);

	private final String key;

	private final boolean sendMessageAllowed;

	private final boolean universalPasswordAllowed;

	private final Set<String> authIPAddress;

	private final Set<String> authConnectors;

	private final APILevel defautlApiLevel;

	public APIAuthorization(ConfigSection auth) {
		key = auth.get("apiKey");
		// valueOf throws IllegalArgumentException when defaultApiLevel names no APILevel constant,
		// so construction fails.
		defautlApiLevel = APILevel.valueOf(auth.get("defaultApiLevel"));

		Set<String> ips = StringList.toLowercaseSet(auth.getValues("authIPAddress"));
		Set<String> conns = StringList.toLowercaseSet(auth.getValues("authConnectors"));
		// A null set means the setting is absent; it is replaced by an empty set so the later
		// checks never see null.
		if (ips == null) {
			authIPAddress = new TreeSet<String>();
		} else {
			authIPAddress = ips;
		}
		if (conns == null) {
			authConnectors = new TreeSet<String>();
		} else {
			authConnectors = conns;
		}
		sendMessageAllowed = auth.getBoolean("sendMessageAllowed");
		universalPasswordAllowed = auth.getBoolean("universalPasswordAllowed");
	}

	/**
	 * Checks whether client request is allowed from its IP address.
	 *
	 * @return True when the IP list is empty or contains the client IP
	 */
	public boolean hasAccess(Request request) {
		boolean ret = false;
		String clientIP = request.getClientInfo().getAddress();

		if (authIPAddress.isEmpty() || authIPAddress.contains(clientIP)) {
			// Stored under the APIAuthorization attribute for later handlers of this request, and
			// only when access is granted.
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

	public UserInfo filterUserInfo(UserInfo user) {
		String connectorId = user.getConnectorID();
		// A user without a connector id, or an empty connector set, always passes; otherwise the
		// lowercased id must be in the set, e.g. LDAP1 matches an entry ldap1.
		if (connectorId == null || authConnectors.isEmpty() || authConnectors.contains(user.getConnectorID().toLowerCase())) {
			// The passed-in user object itself is modified.
			if (!universalPasswordAllowed) {
				user.removeAttribute("x-universalPassword");
			}
			return user;
		} else {
			// A user from a connector not in the set is replaced by a new UserInfo built from only
			// the IP address.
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
