/*
 * Password-based login method for an Azure AD connector, covering user, hardware-token and DN
 * identifiers. auth checks the connector's switches and the client configuration's switch to see
 * whether the identifier's scheme is allowed. It then decrypts the password carried in the
 * arguments, records the identifier on the context and starts an asynchronous check on the
 * connector. The result reaches the context later, so a true return means only that the check was
 * started.
 */
package cz.drabevex.sso.services.impl.azure;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.LoggingContext;
import cz.drabevex.sso.services.auth.impl.AbstractAuthMethod;
import cz.drabevex.sso.services.auth.impl.ManualAuthMethod;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureAdManualAuthMethod extends AbstractAuthMethod {

	private static final Logger log = LoggerFactory.getLogger(AzureAdManualAuthMethod.class);

	private final boolean enabled;
	private final boolean hwTokenEnabled;
	private final AzureAdConnector connector;

	public AzureAdManualAuthMethod(AzureAdConnector connector, boolean enabled, boolean hwTokenEnabled) {
		this.connector = connector;
		this.enabled = enabled;
		this.hwTokenEnabled = hwTokenEnabled;
	}

	@Override
	public boolean match(String authId) {
		// authId must be non-null; prefixes are matched case-sensitively.
		return (authId.startsWith("userpass://") || authId.startsWith("tokenpass://") || authId.startsWith("dnpass://"));
	}

	@Override
	public boolean auth(AuthContext auth, String[] args) {
		boolean ret = false;
		ConfigSection clientConfig = auth.getClientConfig();

		auth.debug("LDAP auth requested");

		// args[1] is the full identifier with its scheme. Reading it happens outside the try, so a
		// too-short array throws to the caller rather than being reported.
		String authId = args[1];

		boolean tokenAuth = authId.startsWith("tokenpass://");

		// Tests run in order. For example, tokenpass with the connector's token switch on but the
		// client flag off fails on the second test, and dnpass with enabled false fails on the
		// third. hwTokenEnabled alone never admits userpass or dnpass.
		if (tokenAuth && !hwTokenEnabled) {
			auth.failed(false, "HW token authentication not enabled!", "HW token authentication not enabled on connector '" + connector.getID() + "'!");
		} else if (tokenAuth && !clientConfig.getBoolean("hwTokenEnabled")) {
			auth.failed(false, "HW token authentication not enabled!", "HW token authentication not enabled for client configuration '" + clientConfig.getInstanceID() + "'!");
		} else if (!enabled && !tokenAuth) {
			auth.failed(false, "Manual authentication not enabled!", "Manual authentication not enabled on connector '" + connector.getID() + "'!");
		} else {
			// The identifier is passed on unchanged, scheme prefix included.
			String challengeFDN = authId;
			try {

				String encryptedPassword = args[2];
				String password = ManualAuthMethod.decryptPassword(auth, encryptedPassword);


				auth.setAuth("L", challengeFDN);
				connector.authUserAsync(challengeFDN, password, auth);
				ret = true;
			} catch (Exception e) {
				log.error("LDAP authentication failed!", e);
				auth.failed(false, "PKI error!", "PKI error! (" + e.getMessage() + ")");
			}
		}
		return ret;
	}

	@Override
	public String getName() {
		return "Manual";
	}

	@Override
	public String getSubType(String userID) {
		return (userID != null && userID.startsWith("tokenpass://")) ? "HWTOKEN" : "USERNAME";
	}

	@Override
	public boolean isEnabled() {
		// Counts as enabled if either password or token login is allowed.
		return enabled || hwTokenEnabled;
	}

	@Override
	public void writeConfig(Writer out, LoggingContext logger) throws IOException {

	}

}
