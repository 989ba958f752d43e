/*
 * Base for directory objects that holds a connector ID, the full DN and a relative name built by
 * setRdn. The relative name drops the base DN suffix and gets a connector component appended when
 * a connector ID is set.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPEntry;

import cz.drabevex.apacheds.LDAPObject;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.LDAPConnector;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public abstract class LDAPObjectBase implements LDAPObject {

    private final String connectorId;
    private String dn;
    private String rdn;

    public LDAPObjectBase(String connectorId) {
        this.connectorId = connectorId;
    }

    /**
     * Sets dn and rdn.
     */
    public void setRdn(String dn, String baseDn) {
        this.dn = dn;
        if (baseDn.isEmpty()) {
            this.rdn = dn;
        } else if (dn.length() > baseDn.length()) {
            // The cut is made by length only and assumes dn ends with a comma plus baseDn.
            // Example: dn "cn=a,ou=b,o=c" (13 chars) with baseDn "ou=b,o=c" (8) keeps substring(0,
            // 4) = "cn=a". With connector ID x this becomes "cn=a,connector=x".
            this.rdn = dn.substring(0, dn.length() - baseDn.length() - 1);
        } else {
            // A dn no longer than baseDn gives an empty rdn. When a connector ID is set, the rdn
            // then becomes just the connector component.
            this.rdn = "";
        }
        if (StringUtils.isNotBlank(connectorId)) {
            if (rdn.isEmpty()) {
                this.rdn = "connector=" + connectorId;
            } else {
                this.rdn = rdn + ",connector=" + connectorId;
            }
        }
    }

    @Override
    public String getDn() {
        return dn;
    }

    @Override
    public String getRdn() {
        return rdn;
    }

    public String getConnectorId() {
        return connectorId;
    }

    Optional<String> get(LDAPConnector connector, LDAPEntry entry, String attribute) {
        return Optional.ofNullable(LDAP.getOptional(entry, attribute));
    }

}
