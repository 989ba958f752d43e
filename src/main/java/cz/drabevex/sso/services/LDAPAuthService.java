package cz.drabevex.sso.services;

import java.util.List;

/**
 * For LDAP authentication service. Implementation can be for example chain of
 * LDAPConnectors.
 */
public interface LDAPAuthService {

    /**
     * Add connector to the chain. Or implementation specific.
     */
    void addConnector(LDAPConnector connector);

    /**
     * Get connector by id from the chain. Or implementation specific.
     */
    LDAPConnector getConnector(String id);

    /**
     * Get all connectors in the chain. Or implementation specific.
     */
    List<LDAPConnector> getConnectors();
}
