/*
 * Runnable that verifies a user's password against Azure AD and reports the outcome to a
 * ManualAuthProcessor. The constructor used decides how the user is found: by id through the given
 * attributes, or directly by DN. The connector then authenticates with the user's principal name,
 * id and password. The attributes it returns go to onManualAuthOK together with the user's DN.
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

public class AzureAdManualAuthTask implements Runnable {

	private final static Logger log = LoggerFactory.getLogger(AzureAdManualAuthTask.class);

	private final AzureAdConnector connector;
	private final ManualAuthProcessor authProcessor;
	private final String userId;
	private final List<String> authAttributes;
	private final String password;
	/**
	 * Null selects lookup by userId and authAttributes; only the constructors assign it.
	 */
	private String userDn;

	public AzureAdManualAuthTask(AzureAdConnector connector, String userId, List<String> authAttributes, String password, ManualAuthProcessor authProcessor) {
		this.connector = connector;
		this.userId = userId;
		this.userDn = null;
		this.password = password;
		this.authAttributes = authAttributes;
		this.authProcessor = authProcessor;
	}

	public AzureAdManualAuthTask(AzureAdConnector connector, String userDn, String password, ManualAuthProcessor authProcessor) {
		this.connector = connector;
		this.userId = null;
		this.userDn = userDn;
		this.authAttributes = null;
		this.password = password;
		this.authProcessor = authProcessor;
	}

	@Override
	public void run() {

		if (log.isDebugEnabled()) {
			log.debug("Azure AD auth job start");
		}

		try {

			// An empty password is rejected before any directory call. A null password throws here
			// and is reported as a generic Exception.
			if (password.isEmpty()) {
				throw new AuthFailedException("Invalid username or password.");
			}

			User user;

			if (userDn == null) {
				if (log.isDebugEnabled()) {
					log.debug("LDAP auth: find user for uid: " + userId);
				}
				user = connector.findUser(userId, authAttributes);
			} else {
				user = connector.readUser(userDn);
			}
			// A lookup that finds no user gives the same message as a wrong password.
			if (user == null) {
				throw new AuthFailedException("Invalid username or password.");
			} else {
				// read latest user attributes
				final Map<String, Object> attributes = connector.authenticate(user.userPrincipalName, user.id, password);

				authProcessor.onManualAuthOK(new ConnectorDn(connector, AzureAdConnector.toUserDn(user)), attributes);
			}

		} catch (DirectoryException e) {
			// Catch order matters. Directory errors keep their cause, authentication failures pass
			// their own message with no cause, and anything else is reported as Exception.
			authProcessor.onManualAuthFailed("Azure AD error", e);
		} catch (AuthFailedException e) {
			authProcessor.onManualAuthFailed(e.getMessage(), null);
		} catch (Exception e) {
			authProcessor.onManualAuthFailed("Exception", e);
		}

		if (log.isDebugEnabled()) {
			log.debug("LDAP auth job end");
		}
	}

}
