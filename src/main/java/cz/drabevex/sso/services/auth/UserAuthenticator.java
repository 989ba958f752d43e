/*
 * Verifies a password for an LDAP entry over an open connection and rejects it via
 * AuthFailedException.
 */
package cz.drabevex.sso.services.auth;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

public interface UserAuthenticator
{
	void authenticate(LDAPConnection ldapConn, LDAPEntry userToCheck, String password) throws AuthFailedException, LDAPException;
}
