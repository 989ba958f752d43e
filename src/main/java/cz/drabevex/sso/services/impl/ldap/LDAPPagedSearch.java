/*
 * Runs one LDAP search, optionally split into server-side pages, and hands each batch of results
 * to a caller-supplied callback. A positive page size attaches a paged-results control carrying
 * the cookie from the previous response, and the loop repeats while the callback asks for more and
 * the server's response indicates more pages. When the callback stops early during a paged search,
 * a follow-up search with page size 0 and the current cookie is sent, which under the
 * paged-results standard tells the server to drop the rest of the result set.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPControl;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.controls.LDAPPagedResultsControl;
import com.novell.ldap.controls.LDAPPagedResultsResponse;

import cz.drabevex.sso.services.DerefAliases;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LDAPPagedSearch {

    private static final Logger log = LoggerFactory.getLogger(LDAPPagedSearch.class);

    /**
     * Receives the results of one search request (one page when paging), and returns true to ask
     * for the next page or false to stop.
     */
    @FunctionalInterface
    public interface LDAPSearchCallback {

        boolean apply(LDAPSearchResults results) throws LDAPException;
    }

    public static void search(LDAPConnection conn, String baseDn, int scope, String searchFilter, DerefAliases derefAliases, String[] attrs,
            int searchPageSize, LDAPSearchCallback resultProc) throws LDAPException {

        int pageSize = searchPageSize;
        boolean fetchMore = true;
        byte[] cookie = null;
        boolean paged = false;

        // Built once and reused for every request; only the attached control changes between
        // pages.
        LDAPSearchConstraints constraints = new LDAPSearchConstraints(0, 0, derefAliases.getValue(), 100000, false, 100, null, 0);

        // A page size of zero or less means a single unpaged request, after which the loop ends
        // because no paged response control comes back.
        if (pageSize > 0) {
            paged = true;
        }

        while (fetchMore) {
            if (paged) {
                enablePagedResults(constraints, cookie, pageSize);
            }

            LDAPSearchResults res = conn.search(baseDn, scope, searchFilter, attrs, false, constraints);
            fetchMore = resultProc.apply(res);

            if (!fetchMore) {
                // abort search
                LDAPPagedResultsResponse prr = findPagedResultsRespons(res);
                if (prr != null) {
                    log.debug("LDAP aborting paged search...");
                    // Page size is set to 0 so the final request asks for no entries and only ends
                    // the server-side search.
                    cookie = prr.getCookie();
                    pageSize = 0;
                    if (cookie != null) {
                        enablePagedResults(constraints, cookie, pageSize);
                        conn.search(baseDn, scope, searchFilter, attrs, false, constraints);
                    }
                }
            } else {
                LDAPPagedResultsResponse prr = findPagedResultsRespons(res);
                if (prr != null) {
                    cookie = prr.getCookie();
                    log.debug("LDAP result size: " + prr.getResultSize());
                    // A reported size of 0 is treated as an unknown estimate and keeps paging.
                    // Example: with page size 500, a reported size of 1200 fetches another page,
                    // while 300 stops.
                    if (cookie != null && (prr.getResultSize() == 0 || prr.getResultSize() > searchPageSize)) {
                        log.debug("LDAP fetching next result page...");
                        continue;
                    } else {
                        fetchMore = false;
                    }
                } else {
                    fetchMore = false;
                }
            }
        }
    }

    private static void enablePagedResults(LDAPSearchConstraints constraints, byte[] cookie, int pageSize) {
        LDAPPagedResultsControl prc = new LDAPPagedResultsControl(pageSize, cookie, false);
        constraints.setControls(prc);
    }

    /**
     * Returns the first paged-results response control on the results, or null when the server
     * sent no controls or none of that type.
     */
    private static LDAPPagedResultsResponse findPagedResultsRespons(LDAPSearchResults res) {
        LDAPControl[] controls = res.getResponseControls();
        if (controls == null) {
            return null;
        }
        for (LDAPControl ctl : res.getResponseControls()) {
            if (ctl instanceof LDAPPagedResultsResponse) {
                return (LDAPPagedResultsResponse) ctl;
            }
        }
        return null;
    }

    private LDAPPagedSearch() {
    }

}
