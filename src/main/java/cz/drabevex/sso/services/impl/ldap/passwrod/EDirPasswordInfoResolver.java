/*
 * Resolver that accepts a connection and user DN but ignores both, returning null on every call.
 */
package cz.drabevex.sso.services.impl.ldap.passwrod;

import com.novell.ldap.LDAPConnection;

public class EDirPasswordInfoResolver implements PasswordInfoResolver{

	@Override
	public PasswordInfo resolvePasswordInfo(LDAPConnection conn, String userDN) {
		return null;
	}

}
