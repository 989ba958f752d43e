/*
 * Supplies user groups by running one fixed LDAP filter against one connector.
 * InMemoryDynamicGroupService calls readGroups on every cache refresh and turns each returned
 * entry into an assignable group.
 */
package cz.drabevex.sso.services.dynamicgroups;

import cz.drabevex.apacheds.LDAPObject;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LDAPQueryResults;

import java.util.List;

public class ConnectorUserGroupSource implements UserGroupSource {
    private final LDAPConnector connector;
    private final String filter;

    public ConnectorUserGroupSource(LDAPConnector connector, String filter) {
        this.connector = connector;
        this.filter = filter;
    }

    @Override
    public List<LDAPObject> readGroups(Messages messages) throws InvalidParamException {

        // Searches with an empty base string and the configured filter; problems are recorded in
        // messages, which the caller scans for errors.
        LDAPQueryResults results = connector.search("", filter, false, false, messages);
        return results.getResults();
    }

    @Override
    public LDAPConnector getConnector() {
        return connector;
    }

    @Override
    public String toString() {
        // Renders e.g. "LDAP:main((objectClass=group))" for log messages.
        return "LDAP:" + connector.getID() + "(" + filter + ")";
    }
}
