/*
 * Checks a user's password by binding with the entry's DN and the given password on the supplied
 * connection. No return value means success, and any LDAPException or AuthFailedException from the
 * bind reaches the caller unchanged.
 */
package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPControl;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.auth.AuthFailedException;
import cz.drabevex.sso.services.auth.UserAuthenticator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * authenticates users by binding in ldap
 * 
 */
public class BindAuthenticator
    implements UserAuthenticator
{
    private static final Logger log = LoggerFactory.getLogger(BindAuthenticator.class);

    
    
    @Override
    public void authenticate(final LDAPConnection conn, final LDAPEntry user, final String password)
        throws AuthFailedException, LDAPException
    {
        LDAP.bind(conn,user.getDN(), password);
        // Response controls are only collected and joined with commas for the debug log; they
        // never change the outcome.
        LDAPControl[] controls = conn.getResponseControls();
        if (controls != null && log.isDebugEnabled()) {
          List<LDAPControl> clist = new ArrayList<>(controls.length);
          for (LDAPControl control : controls) {
            clist.add(control);
          }
          log.debug("LDAP bind rersponse controls: " + Multivalue.make(clist, ','));
        }
        if (log.isDebugEnabled()) log.debug("LDAP bind authentication succeeded for user " + user.getDN());
    }

}
