/*
 * Runs one manual login as a background job. It gets a connection, finds the user, checks the
 * password through the authenticator and reports to the ManualAuthProcessor. The constructor used
 * decides how the user is found: with a user id the directory is searched over the given
 * attributes, with a DN the entry is read directly. Success calls onManualAuthOK with the entry's
 * attributes; every failure becomes onManualAuthFailed, and the connection is released in a
 * finally block.
 */
package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.ManualAuthProcessor;
import cz.drabevex.sso.services.auth.AuthFailedException;
import cz.drabevex.sso.services.auth.UserAuthenticator;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects, find and authenticates user.
 */
public class ManualAuthTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(ManualAuthTask.class);


  private final LDAPConnector connector;
  private final ManualAuthProcessor authProcessor;
  /**
   * Each constructor sets exactly one of userId and userDn; run() treats a null userDn as the
   * search mode.
   */
  private final String userId;
  private final List<String> authAttributes;
  private final String password;
  private final UserAuthenticator authenticator;
  private final String userDn;

  public ManualAuthTask(
      LDAPConnector connector, 
      String userId, 
      List<String> authAttributes, 
      String password, 
      UserAuthenticator authenticator,
      ManualAuthProcessor authProcessor
  ) {
    this.connector = connector;
    this.userId = userId;
    this.userDn = null;
    this.password = password;
    this.authAttributes = authAttributes;
    this.authenticator = authenticator;
    this.authProcessor = authProcessor;
  }
  
  /**
   * User is authenticated by his DN (non-standard auth. method)
   */
  public ManualAuthTask(
      LDAPConnector connector, 
      String userDn, 
      String password, 
      UserAuthenticator authenticator,
      ManualAuthProcessor authProcessor
  ) {
    this.connector = connector;
    this.userId = null;
    this.userDn = userDn;
    this.authAttributes = null;
    this.password = password;
    this.authenticator = authenticator;
    this.authProcessor = authProcessor;
  }

  @Override
	public void run() {
		if (log.isDebugEnabled()) {
			log.debug("LDAP auth job start");
		}
		try {
			LDAPConnection conn = connect();			
			try {
				// An empty password is rejected before any directory lookup.
				if (password.isEmpty()) {
					throw new AuthFailedException("Invalid username or password.");
				}
				
				LDAPEntry user;
				if (userDn == null) {
				  
		      if (log.isDebugEnabled()) {
		        log.debug("LDAP auth: find user for uid: " + userId);
		      }
		      user = findUser(conn);          
		    } else {
		      if (log.isDebugEnabled()) {
		        log.debug("LDAP auth: find user for uid: " + userId);
		      }
		      user = conn.read(userDn);
		    }
				  
				// Only the search path yields null, when no entry matches; the message matches a
				// wrong password so the reply does not show whether the user exists.
				if (user == null) {
					throw new AuthFailedException("Invalid username or password.");					
				}
				
				authenticate(conn, user);					
				
			} finally {
				connector.releaseConnection(conn);
			}
		} catch (LDAPException e) {
			// Invalid credentials are reported without an exception, as a plain bad-login message;
			// other LDAP errors pass the exception along.
			if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS) {
			  authProcessor.onManualAuthFailed("Invalid username or password.", null);
			} else {
        authProcessor.onManualAuthFailed("LDAP error", e);
			}
		} catch (AuthFailedException e) {
		  // Raised for expected failures such as an empty password, an unknown or duplicate user,
		  // or a bad service bind, so only the message is forwarded.
		  authProcessor.onManualAuthFailed(e.getMessage(), null);
		} catch (Exception e) {
      authProcessor.onManualAuthFailed("Exception", e);
		}
		if (log.isDebugEnabled()) {
			log.debug("LDAP auth job end");
		}
	}

	/**
	 * Checks that the connector allows this DN, then lets the authenticator verify the password,
	 * which throws on failure. Attributes are read and onManualAuthOK is called only after that
	 * check passes. A disallowed DN is reported as access denied without any password check.
	 */
	private void authenticate(LDAPConnection conn, LDAPEntry user) throws AuthFailedException, LDAPException, DirectoryException {
	  if (connector.canAuthenticate(user.getDN())) {
      authenticator.authenticate(conn, user, password);
      
      Map<String, Object> attrs = connector.readAttributes(user.getDN());
      authProcessor.onManualAuthOK(new ConnectorDn(connector, user.getDN()), attrs);
    } else {
      authProcessor.onManualAuthFailed(
          "Access denied!", 
          new Exception("Authentication not allowed for '" + user.getDN() + "')!")
      );
    }
	}

  /**
   * Invalid credentials at connect time concern the connector's own bind, not the user, so they
   * are logged with a pointer to the connector configuration and turned into AuthFailedException;
   * other LDAP errors are rethrown.
   */
  private LDAPConnection connect() throws AuthFailedException, LDAPException {
	  try {
	    return connector.getConnection();
	  } catch (LDAPException e) {
	    if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS) {
        log.error("LDAP connect failed: "+e.getMessage()+" Check connector '"+connector.getID()+"' configuration!");
	      throw new AuthFailedException("LDAP connect failed: "+e.getMessage(), e);
	    }
	    throw e;
	  }	    
	}

  /**
   * Searches with the connector's base, scope and alias dereferencing and takes the first match.
   * tryFindMore then reads up to 10 further results, and a non-null list means the user id is not
   * unique, so login fails. No match returns null.
   */
  private LDAPEntry findUser(LDAPConnection conn) throws LDAPException, AuthFailedException {
		LDAPEntry ret = null;
		
		String searchBase = connector.getSearchBase();
    int searchScope = connector.getSearchScope();

    String searchFilter = AuthUtils.makeSearchFilter(userId, authAttributes, null);

		if (log.isDebugEnabled()) {
			log.debug("find user matching: " + searchFilter + " in '"+searchBase+"'");
		}

		LDAPSearchConstraints constraints = new LDAPSearchConstraints();
		// Capped at 10 so a broad filter cannot pull an unbounded result set just to detect
		// duplicates.
		constraints.setMaxResults(10);
		constraints.setDereference(connector.getDerefAliases().getValue());

		LDAPSearchResults results = conn.search(searchBase, searchScope, searchFilter, null, false, constraints);
		if (results.hasMore()) {
			LDAPEntry user = results.next();
			String userFDN = user.getDN();
			if (log.isDebugEnabled()) {
				log.debug("found user: " + userFDN);
			}
			 
			// check for multiple entries result
			List<String> nonUnique = AuthUtils.tryFindMore(results, 10);
			if (nonUnique != null) {
				// The first DN is joined with the other found DNs, which are listed with " & "
				// between them, for the error log.
				String found = userFDN + "," + AuthUtils.buildDNList(nonUnique, " & ");
				log.error("duplicate User ID attribute value found: " + found);
				throw new AuthFailedException("User ID '" + userId + "' is not unique.");
			}
			
			ret = user;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("user '"+userId+"' not found");
			}			
		}
		return ret;
	}

}
