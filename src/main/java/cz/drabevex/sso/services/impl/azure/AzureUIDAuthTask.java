/*
 * Runnable that logs a user in by identifier alone, with no password. It finds the user through
 * the connector and converts it to a DN. It then checks that the connector allows authentication
 * for that DN. Either the DN with freshly read attributes or a failure is reported to the
 * ManualAuthProcessor.
 */
package cz.drabevex.sso.services.impl.azure;

import com.microsoft.graph.models.User;

import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.ManualAuthProcessor;
import cz.drabevex.sso.services.auth.AuthFailedException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureUIDAuthTask implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(AzureUIDAuthTask.class);

	private final AzureAdConnector connector;
	private final ManualAuthProcessor authProcessor;
	private final List<String> loginAttributes;
	private final String userId;

	public AzureUIDAuthTask(AzureAdConnector connector, String userId, List<String> loginAttributes, ManualAuthProcessor authProcessor) {
		this.connector = connector;
		this.userId = userId;
		this.authProcessor = authProcessor;
		this.loginAttributes = loginAttributes;
	}

	@Override
	public void run() {
		if (log.isTraceEnabled()) {
			log.trace("UID auth job start");
		}

		try {

			if (log.isDebugEnabled()) {
				log.debug("UID auth: find user for uid: " + connector.getUserIdAttribute() + " = " + userId);
			}

			User user = connector.findUser(userId, loginAttributes);

			String userFDN = AzureAdConnector.toUserDn(user);

			// A null DN from the conversion is reported as user not found rather than as an error.
			if (userFDN != null) {
				auth(userFDN);
			} else {
				authProcessor.onManualAuthFailed("User not found.", null);
			}

		} catch (DirectoryException e) {
			// Directory errors keep their cause, AuthFailedException passes its message without a
			// cause, and anything else is reported as Exception.
			authProcessor.onManualAuthFailed("Directory error", e);
		} catch (AuthFailedException e) {
			authProcessor.onManualAuthFailed(e.getMessage(), null);
		} catch (Exception e) {
			authProcessor.onManualAuthFailed("Exception", e);
		}

		if (log.isTraceEnabled()) {
			log.trace("UID auth job end");
		}
	}

	private void auth(String userFDN) throws DirectoryException {
		// No password is checked; admission depends only on canAuthenticate for the DN.
		if (connector.canAuthenticate(userFDN)) {
			// read simple login object
			Map<String, Object> attrs = connector.readAttributes(userFDN);
			authProcessor.onManualAuthOK(new ConnectorDn(connector, userFDN), attrs);
		} else {
			authProcessor.onManualAuthFailed("Access denied!", new Exception("Authentication not allowed for '" + userFDN + "')!"));
		}
	}

	private String findUser() throws AuthFailedException {
		throw new AuthFailedException("Not implemented!");
	}

}
