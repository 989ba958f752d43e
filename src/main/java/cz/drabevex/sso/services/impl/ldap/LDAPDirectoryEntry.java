/*
 * Adapts a fetched LDAP entry to the DirectoryEntry view. It asks the connector which attributes
 * hold the user ID and GUID, and whether login is disabled for the entry.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import cz.drabevex.libs.util.Hex;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.DirectoryEntry;

public class LDAPDirectoryEntry implements DirectoryEntry {
	
	private final LDAPEntry entry;
	private final LDAPConnection conn;
	private final SimpleLDAPConnector connector;
	
	public LDAPDirectoryEntry(LDAPEntry entry, LDAPConnection conn, SimpleLDAPConnector connector) {
		this.entry = entry;
		this.conn = conn;
		this.connector = connector;
	}

	public String getDN() {
		return entry.getDN();
	}

	@Override
	public String getUid() {
		return getOptional(connector.getUserIdAttribute());
	}

	@Override
	public String getGuid() {
		// The GUID is read as raw bytes and returned as hex text; a missing attribute gives null.
		LDAPAttribute guidAttr = entry.getAttribute(connector.getGuidAttribute());
		if (guidAttr!=null) {
			return Hex.encode(guidAttr.getByteValue());
		}
		return null;
	}

	@Override
	public String getOptional(String attribute) {
		return LDAP.getOptional(entry, attribute);
	}

	@Override
	public boolean isEnabled() {
		// Enabled is simply the opposite of the connector's login-disabled check on this entry.
		return !connector.isUserLoginDisabled(entry);
	}

}
