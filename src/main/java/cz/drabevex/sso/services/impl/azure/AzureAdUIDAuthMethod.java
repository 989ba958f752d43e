/*
 * UID login method for an Azure AD connector, matching manual and uid identifiers. When enabled,
 * auth strips the scheme prefix to get the user name and records the full identifier on the
 * context. It then hands the name to findUIDAuthUser, with the context acting as processor. The
 * outcome is delivered through that processor, so auth returns true once the handover is done.
 */
package cz.drabevex.sso.services.impl.azure;

import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.LDAPTaskExecutor;
import cz.drabevex.sso.services.LoggingContext;
import cz.drabevex.sso.services.ManualAuthProcessor;
import cz.drabevex.sso.services.auth.impl.AbstractAuthMethod;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TODO - support UID auth method ... user enter UID in login form and find user in local directory
 */
public class AzureAdUIDAuthMethod extends AbstractAuthMethod {

	private static final Logger log = LoggerFactory.getLogger(AzureAdUIDAuthMethod.class);

	private final boolean enabled;
	private final AzureAdConnector connector;

	public AzureAdUIDAuthMethod(boolean enabled, AzureAdConnector connector) {
		this.connector = connector;
		this.enabled = enabled;
	}

	@Override
	public boolean match(String authId) {
		// Both schemes are handled alike; authId must be non-null.
		return (authId.startsWith("manual://") || authId.startsWith("uid://"));
	}

	@Override
	public boolean auth(AuthContext auth, String[] args) {
		boolean ret = false;
		auth.debug("UID auth requested");

		if (enabled) {
			String challengeFDN = args[1];
			String userName;
			if (challengeFDN.startsWith("manual://"))
				userName = challengeFDN.substring("manual://".length());
			else
				userName = challengeFDN.substring("uid://".length());

			auth.setAuth("U", challengeFDN);
			findUIDAuthUser(userName, auth, connector.getTaskExecutor());
			ret = true;
		} else {
			auth.failed(false, "UID authentication not enabled!", "UID authentication not enabled on connector '" + connector.getID() + "'!");
		}

		return ret;

	}

	public void findUIDAuthUser(String userId, ManualAuthProcessor authProcessor, LDAPTaskExecutor executor) {

		if (log.isDebugEnabled()) {
			log.debug("UID auth: find user '" + userId + "' by attribute '" + connector.getUserIdAttribute());
		}

		authProcessor.onManualAuthFailed("Not implemented!", new UnsupportedOperationException("Not implemented!"));

	}

	@Override
	public String getName() {
		return "UID";
	}

	@Override
	public String getSubType(String challengeFDN) {
		return "UID";
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void writeConfig(Writer out, LoggingContext logger) throws IOException {

	}

}
