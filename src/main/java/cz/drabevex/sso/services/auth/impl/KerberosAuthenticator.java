/*
 * Checks a user's password by asking a KerberosClient built from the constructor's host and port
 * to authenticate a principal derived from the user's LDAP entry. The principal is the entry's
 * userPrincipalName with its realm part upper-cased, or else sAMAccountName plus '@' and the
 * upper-cased configured realm. When neither attribute is present, or the Kerberos call fails, an
 * AuthFailedException is thrown. The LDAP connection argument is not used.
 */
package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import cz.drabevex.kerberos.KerberosClient;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.auth.AuthFailedException;
import cz.drabevex.sso.services.auth.UserAuthenticator;

import org.apache.directory.shared.kerberos.exceptions.KerberosException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * authenticates users against a Kerberos KDC with their password
 * 
 */
public class KerberosAuthenticator
    implements UserAuthenticator
{

  private static final Logger log = LoggerFactory.getLogger(KerberosAuthenticator.class);
  private final KerberosClient client;
  private final String realm;
  
  public KerberosAuthenticator(final String host, final int port, final String realm)
  {
      this.realm = realm;
      this.client = new KerberosClient(host, port);
  }
  
  @Override
  public void authenticate(final LDAPConnection conn, final LDAPEntry user, final String password) 
      throws AuthFailedException, LDAPException
  {
        String userPrincipal = getUserPrincipal(user);
        if (userPrincipal != null)
        {
            try 
            {
                if (log.isDebugEnabled()) log.debug("authenticate '"+userPrincipal+"' using Kerberos");
                client.authenticate(userPrincipal, password);
                if (log.isDebugEnabled()) log.debug("Kerberos authentication succeeded for user " + user.getDN());
            }
            catch (KerberosException e)
            {
                // The Kerberos cause is kept on the exception while the message stays generic.
                throw new AuthFailedException("Kerberos authentication failed!", e);
            }
        }
        else
        {
            if (log.isDebugEnabled()) log.debug("failed to read sAMAccountName for user '"+user.getDN()+"' -> Kerberos login failed!");
            throw new AuthFailedException("Kerberos authentication failed!");
        }
  }
  
  private String getUserPrincipal(LDAPEntry user)
  {
        String principal = LDAP.getOptional(user, "userPrincipalName");
        if (principal == null)
        {
            principal = LDAP.getOptional(user, "sAMAccountName");
            if (principal != null)
                principal += "@"+realm.toUpperCase();
        }
        else
        {
            principal = realmToUppercase(principal);
        }
      return principal;
  }

  private String realmToUppercase(String principal)
  {
      int at = principal.indexOf('@');
      String ret = principal;
      if (at != -1)
      {
          ret = principal.substring(0, at) + principal.substring(at).toUpperCase();
      }
      return ret;
  }


}
