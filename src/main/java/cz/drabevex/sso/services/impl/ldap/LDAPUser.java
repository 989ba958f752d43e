/*
 * Holds one directory user tied to a connector id. It is built either from an LDAP entry, where
 * the name and display name come from fallback chains of attributes, or from explicit DN, uid and
 * surname values.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPEntry;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.LDAPConnector;

public class LDAPUser extends LDAPObjectBase
{
	public static final String ACCOUNT_DISABLED = "[account-disabled]";

	private final String name;
	private final String sn;
	private final String dn;
	private final String displayName;

	/**
	 * Construct LDAP User object from LDAPEntry
	 */
	public LDAPUser(LDAPConnector connector, LDAPEntry entry, String baseDn) {
	    super(connector.getID());
	    this.dn = entry.getDN();
        setRdn(dn, baseDn);
	    sn = LDAP.getOptional(entry, "sn");
	    // The name is taken from the connector's user-id attribute, then from cn, and falls back
	    // to the full DN if neither is present.
	    name = get(connector, entry, connector.getUserIdAttribute())
	            .orElse(get(connector, entry, "cn").orElse(dn));
	    // The display name tries fullName, then displayName, then cn, and finally the DN.
	    displayName = get(connector, entry, "fullName")
	            .orElse(get(connector, entry, "displayName").orElse(get(connector, entry, "cn").orElse(dn)));

	}

	/**
	 * Construct LDAP User object
	 */
	public LDAPUser(String connectorId, String dn, String uid, String sn) {
	    super(connectorId);
		this.dn = dn;
        // Here the uid serves as both the name and the display name, and an empty base DN is given
        // to setRdn.
        setRdn(dn, "");
		name = uid;
		this.sn = sn;
		displayName = uid;
	}

	public String getSn() {
		return sn;
	}

	@Override
	public String getDn() {
		return dn;
	}

	@Override
	public String getObjectType() {
		return "user";
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
}
