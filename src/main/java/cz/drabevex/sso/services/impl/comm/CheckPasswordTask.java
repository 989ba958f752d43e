/*
 * Runnable that checks a password against LDAP. It borrows a connection from the connector, reads
 * the user entry by DN, and has the connector's authenticator verify the password. It then reports
 * success or failure for that DN to the processor.
 */
package cz.drabevex.sso.services.impl.comm;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import cz.drabevex.sso.services.CheckPasswordProcessor;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.auth.AuthFailedException;

public class CheckPasswordTask implements Runnable {
	
	private final LDAPConnector connector;
	private final String userDn;
	private final String password;
	private final CheckPasswordProcessor processor;
	
	public CheckPasswordTask(LDAPConnector connector, String userDn, String password, CheckPasswordProcessor checkPasswordProcessor) {
		this.connector = connector;
		this.userDn = userDn;
		this.password = password;
		this.processor = checkPasswordProcessor;
	}

	@Override
	public void run() {
		LDAPConnection conn = null;
		try {
			conn = connector.getConnection();
			LDAPEntry user = conn.read(userDn);
			connector.getAuthenticator().authenticate(conn, user, password);
			processor.onSuccess(userDn);
		} catch (LDAPException | AuthFailedException e) {
			processor.onFailed(userDn, e);
		} finally {
			// The connection goes back to the connector whether or not the check succeeded; null
			// here means getConnection itself failed.
			if (conn != null) {
				connector.releaseConnection(conn);
			}
		}
	}

}
