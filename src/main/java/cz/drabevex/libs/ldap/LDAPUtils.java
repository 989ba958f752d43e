/*
 * Closes LDAP connections where a failed disconnect must not interrupt the caller, as after a bind
 * that failed in LDAP.connect.
 */
package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LDAPUtils {

	private static final Logger log = LoggerFactory.getLogger(LDAPUtils.class);

	private LDAPUtils() {
	}

	/**
	 * Disconnects without throwing; a failure is only logged.
	 */
	public static void disconnect(LDAPConnection conn) {
		try {
			conn.disconnect();
		} catch (LDAPException e) {
			// The exception stops here and shows only in the debug log.
			log.debug(conn + ": disconnect failed - " + e.getMessage());
		}
	}
}
