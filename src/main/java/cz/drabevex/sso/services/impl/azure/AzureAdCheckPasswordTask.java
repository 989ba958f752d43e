/*
 * Checks one user's password against Azure AD as a Runnable. It loads the user by DN, then
 * authenticates with that user's principal name, id and password. The outcome goes to the
 * processor under the DN it was given.
 */
package cz.drabevex.sso.services.impl.azure;

import com.microsoft.graph.models.User;

import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.services.CheckPasswordProcessor;
import cz.drabevex.sso.services.auth.AuthFailedException;

public class AzureAdCheckPasswordTask implements Runnable {

	private final AzureAdConnector connector;
	private final String userDn;
	private final String password;
	private final CheckPasswordProcessor processor;

	public AzureAdCheckPasswordTask(AzureAdConnector connector, String userFDN, String password, CheckPasswordProcessor checkPasswordProcessor) {
		this.connector = connector;
		this.userDn = userFDN;
		this.password = password;
		this.processor = checkPasswordProcessor;
	}

	@Override
	public void run() {
		try {
			User user = connector.readUser(userDn);

			connector.authenticate(user.userPrincipalName, user.id, password);

			processor.onSuccess(userDn);
		} catch (DirectoryException | AuthFailedException e) {
			processor.onFailed(userDn, e);
		}
	}

}
