/*
 * Represents a directory container object of type "container", either from explicit values or from
 * an LDAP entry. Its RDN is derived from the DN relative to the given base. Entry-built containers
 * take their name from the first present naming attribute or from the DN, and their display name
 * from fullName, displayName or cn, in that order, or null.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPEntry;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.LDAPConnector;

public class LDAPContainer extends LDAPObjectBase {
	
	private final String dn;
	private final String name;
	private final String displayName;
	
	/**
	 * The name is taken as given, and the display name is always empty here.
	 */
	public LDAPContainer(String connectorId, String dn, String name, String baseDn) {
		super(connectorId);
		this.dn = dn;
		setRdn(dn, baseDn);
		this.name = name;
		this.displayName = "";
	}
	
	public LDAPContainer(LDAPConnector connector, LDAPEntry entry, String baseDn) {
		super(connector.getID());
		this.dn = entry.getDN();
		setRdn(dn, baseDn);
		this.name = readName(entry);
		this.displayName = get(connector, entry, "fullName").orElse(get(connector, entry, "displayName").orElse(get(connector, entry, "cn").orElse(null)));
	}
	
	/**
	 * Tries ou, o, cn and dc in turn. If none is present, it takes the value of the DN's first
	 * RDN. For example, "cn=Staff,o=Acme" gives "Staff", and "o=Acme" with no comma gives "Acme".
	 */
	private String readName(LDAPEntry entry) {
		String ret = LDAP.getOptional(entry, "ou");
		if (ret==null) ret = LDAP.getOptional(entry, "o");
		if (ret==null) ret = LDAP.getOptional(entry, "cn");
		if (ret==null) ret = LDAP.getOptional(entry, "dc");
		if (ret==null) {
			int c = LDAP.findNonEscapedComma(dn, 0);
			// A comma at position 0 or no unescaped comma at all takes the else branch. If the DN
			// has no '=', the index is -1, so the whole DN (or the part before the comma) is used.
			if (c>0) {
				int eq = dn.indexOf('=');
				ret = dn.substring(eq+1, c);
			} else {
				int eq = dn.indexOf('=');
				ret = dn.substring(eq+1);
			}
		}
		return ret;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDn() {
		return dn;
	}

	@Override
	public String getObjectType() {
		return "container";
	}
	
	public String getDisplayName() {
		return displayName;
	}

}
