package cz.drabevex.sso.services.auth;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

/**
 * Authentication method interface. The true authentication method is applied by implementations of this.
 */
public interface Authenticator {

    /**
     * Do the authentication. Throws exception if it fails.
     *
     * @param ldapConnection ldap connection
     * @param user           user entry
     * @param password       provided user password
     * @throws AuthFailedException Is thrown if the authentication fails.
     * @throws LDAPException Is thrown if there was some problem.
     */
    void authenticate(LDAPConnection ldapConnection, LDAPEntry user, String password) throws AuthFailedException,
            LDAPException;

}
