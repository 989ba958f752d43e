/*
 * Resolver whose lookup takes an LDAP connection and user DN, reads neither, and returns null on
 * every call.
 */
package cz.drabevex.sso.services.impl.ldap.passwrod;

import com.novell.ldap.LDAPConnection;

public class OpenLDAPPasswordInfoResolver implements PasswordInfoResolver {
	@Override
    public PasswordInfo resolvePasswordInfo(final LDAPConnection conn, final String userDN){
         return null;
    }
}
