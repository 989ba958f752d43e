package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPJSSESecureSocketFactory;

/**
 * LDAP connection that remembers when it was made, so that a pool can drop old connections.
 */
public class LDAPConnectionExt extends LDAPConnection {

	private final long createdAt = System.currentTimeMillis();

	public LDAPConnectionExt(boolean ssl) {
		super(ssl ? new LDAPJSSESecureSocketFactory() : null);
	}

	/**
	 * Age of the connection in milliseconds.
	 */
	public int getConnectionTimeMS() {
		return (int) (System.currentTimeMillis() - createdAt);
	}

	@Override
	public String toString() {
		return "LDAP connection " + getHost() + ":" + getPort();
	}
}
