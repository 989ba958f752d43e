/*
 * Represents a directory group object of type "group", built either from an LDAP entry of a
 * connector or from explicit values. Entry-built groups take their name from the connector's user
 * ID attribute, then cn, then the DN. Their display name comes from fullName, displayName or cn,
 * in that order, or is null.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPEntry;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.LDAPConnector;

public class LDAPGroup extends LDAPObjectBase {
	
	private final String name;
	private final String sn;
	private final String dn;
	private final String displayName;
	
	public LDAPGroup(LDAPConnector connector, LDAPEntry entry, String baseDn) {
		super(connector.getID());
		dn = entry.getDN();
		setRdn(dn, baseDn);
		this.sn = LDAP.getOptional(entry, "sn");
		this.name = get(connector, entry, connector.getUserIdAttribute()).orElse(get(connector,entry,"cn").orElse(dn));
		this.displayName = get(connector, entry, "fullName").orElse(get(connector, entry, "displayName").orElse(get(connector, entry, "cn").orElse(null)));
	}
	
	/**
	 * The RDN is computed against an empty base, and the given uid serves as both the name and the
	 * display name.
	 */
	public LDAPGroup(String connectorId, String dn, String uid, String sn) {
		super(connectorId);
		this.dn = dn;
		setRdn(dn, "");
		this.name = uid;
		this.sn = sn;
		this.displayName = uid;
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
		return "group";
	}

	@Override
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return displayName;
	}

}
