/*
 * Describes a dynamic group by id, display name and description, and derives a fixed DN from the
 * id.
 */
package cz.drabevex.sso.services;

import org.apache.commons.lang.StringUtils;

public class DynamicGroup {
	
	private String id;
	private String displayName;
	private String description;

	public DynamicGroup(String id, String displayName, String description) {
		this.id = id;
		this.displayName = displayName;
		// A null, empty or whitespace-only display name falls back to the id. For example, ("g1",
		// " ", d) gives display name "g1".
		if (StringUtils.isBlank(displayName)) this.displayName = id;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public String getDn() {
		// The id is inserted as is. For example, id g1 gives
		// cn=g1,ou=DynamicGroups,o=KeyShieldSSO.
		return "cn=" + id + ",ou=DynamicGroups,o=KeyShieldSSO";
	}

	
	@Override
	public String toString() {
		return id;
	}

}
