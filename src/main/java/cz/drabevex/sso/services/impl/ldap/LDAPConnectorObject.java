/*
 * Represents a directory connector as a directory object of type "connector" built from its ID,
 * name and type name. Its RDN and DN are both "connector=" plus the connector ID, the base
 * connector ID passed up is empty, and the display name is always empty.
 */
package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.sso.services.DirectoryConnector;

public class LDAPConnectorObject extends LDAPObjectBase {

	private final String name;
	private final String displayName;
	private final String type;
	private final String id;
	
	public LDAPConnectorObject(DirectoryConnector connector) {
		super("");
		setRdn("connector="+connector.getID(), "");
		name = connector.getName();
		displayName = "";
		type = connector.getTypeName();
		id = connector.getID();
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDn() {
		return "connector="+id;
	}

	@Override
	public String getObjectType() {
		return "connector";
	}
	
	public String getConnectorType() {
		return type;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

}
