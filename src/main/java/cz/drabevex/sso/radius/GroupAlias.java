package cz.drabevex.sso.radius;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One "radiusAccGroups" item: an LDAP group DN and the optional alias sent instead of it.
 */
public class GroupAlias {

	@JsonProperty("radiusAccGroupName")
	private String name;

	@JsonProperty("radiusAccGroupAlias")
	private String alias;

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}
}
