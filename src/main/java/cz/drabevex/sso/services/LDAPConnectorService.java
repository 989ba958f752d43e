package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Messages;

import java.util.List;

public interface LDAPConnectorService {

    public void addConnector(LDAPConnector connector);
    public LDAPConnector getConnector(String name);
    public List<LDAPConnector> getConnectors();
    public List<LDAPConnector> getEnabledConnectors();
    /**
     * Outcome is reported only through the passed Messages, never returned.
     */
    public void diagnose(String testName, Messages messages);
}
