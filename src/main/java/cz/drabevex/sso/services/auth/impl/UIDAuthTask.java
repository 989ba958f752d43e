/*
 * Looks up a user by a unique id attribute in the LDAP directory on an executor thread and reports
 * the outcome to a ManualAuthProcessor. run borrows a connection, findUser searches for the entry,
 * and auth checks whether the found DN may log in and reads its attributes. Failures at any of
 * these steps, including a missing or non-unique user, become an onManualAuthFailed callback.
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

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIDAuthTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UIDAuthTask.class);

    private final LDAPConnector connector;
    private final ManualAuthProcessor authProcessor;
    private final String userId;
    /**
     * Extra attributes handed to AuthUtils.makeSearchFilter; UIDAuthMethod passes null here.
     */
    private final List<String> loginAttributes;

    public UIDAuthTask(LDAPConnector connectionProvider, String userId, List<String> loginAttributes, ManualAuthProcessor authProcessor) {
        this.connector = connectionProvider;
        this.userId = userId;
        this.authProcessor = authProcessor;
        this.loginAttributes = loginAttributes;
    }

    @Override
    public void run() {
        if(log.isTraceEnabled()) log.trace("UID auth job start");
        try {
            LDAPConnection conn = connector.getConnection();
            // The inner try returns the connection to the connector in finally, whether the search
            // succeeds, fails or throws.
            try {
                if(log.isDebugEnabled()) {
                    log.debug("UID auth: find user for uid: " + connector.getUserIdAttribute() + " = " + userId);
                }
                String userFDN = findUser(conn);
                if(userFDN != null) {
                    auth(userFDN);
                } else {
                    // A null DN means the search returned no entry.
                    authProcessor.onManualAuthFailed("User not found.", null);
                }
            } finally {
                connector.releaseConnection(conn);
            }
        } catch(DirectoryException e) {
            authProcessor.onManualAuthFailed("Directory error", e);
        } catch(AuthFailedException e) {
            authProcessor.onManualAuthFailed(e.getMessage(), null);
        } catch(Exception e) {
            authProcessor.onManualAuthFailed("Exception", e);
        }
        if(log.isTraceEnabled()) log.trace("UID auth job end");
    }


    /**
     * A DN that the connector refuses through canAuthenticate gets "Access denied!"; otherwise its
     * attributes are read and handed over with a ConnectorDn for this connector. A
     * DirectoryException from readAttributes propagates to run and is reported as a directory
     * error.
     */
    private void auth(String userFDN) throws DirectoryException {
        if(connector.canAuthenticate(userFDN)) {
            Map<String, Object> attrs = connector.readAttributes(userFDN);
            authProcessor.onManualAuthOK(new ConnectorDn(connector, userFDN), attrs);
        } else {
            authProcessor.onManualAuthFailed("Access denied!", new Exception("Authentication not allowed for '" + userFDN + "')!"));
        }
    }


    /**
     * Returns the DN of the single matching entry, or null if nothing matched; a second match
     * throws AuthFailedException instead.
     */
    private String findUser(LDAPConnection conn) throws LDAPException, AuthFailedException {
        String userFDN = null;
        final int searchScope = connector.getSearchScope();
        String searchFilter = AuthUtils.makeSearchFilter(userId, loginAttributes, connector.getUserIdAttribute());
        String searchBase = connector.getSearchBase();
        String[] attrs = new String[] {"cn"};
        if(log.isDebugEnabled()) log.debug("find user matching: " + searchFilter + " in '" + searchBase + "'");
        LDAPSearchConstraints constraints = new LDAPSearchConstraints();
        // At most ten entries are fetched, which is enough to show whether the id is unique.
        constraints.setMaxResults(10);
        // Alias dereferencing follows the connector's configured setting.
        constraints.setDereference(connector.getDerefAliases().getValue());
        LDAPSearchResults results = conn.search(
                searchBase,
                searchScope,
                searchFilter,
                null, // attributes are read later
                false,
                constraints);
        if(results.hasMore()) {
            LDAPEntry user = results.next();
            userFDN = user.getDN();
            if(log.isDebugEnabled()) log.debug("found user: " + userFDN);
            // tryFindMore reads up to ten further entries from the same results; a non-null list
            // means the id matched more than one entry.
            List<String> nonUnique = AuthUtils.tryFindMore(results, 10);
            // User uid must be unique
            if(nonUnique  != null) {
                // The log line lists the first DN followed by the other DNs joined with " & ".
                String found = userFDN + "," + AuthUtils.buildDNList(nonUnique, " & ");
                log.error("duplicate User ID attribute value found: " + found);
                throw new AuthFailedException("User ID '" + userId + "' is not unique.");
            }
        }
        return userFDN;
    }


}
