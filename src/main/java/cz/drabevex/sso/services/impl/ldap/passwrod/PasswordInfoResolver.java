/*
 * Contract mapping an LDAP connection and a user DN to a PasswordInfo result.
 */
package cz.drabevex.sso.services.impl.ldap.passwrod;

import com.novell.ldap.LDAPConnection;

public interface PasswordInfoResolver {
    PasswordInfo resolvePasswordInfo(LDAPConnection ldapConn, String userDn);
}
