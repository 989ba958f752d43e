/*
 * Pairs a user group with the dynamic group assigned to it, if any. The user group is fixed at
 * construction, while the assignment can be replaced through the setter.
 */
package cz.drabevex.sso.services;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.drabevex.sso.services.dynamicgroups.UserGroup;

import java.util.Optional;

public class DynamicGroupAssignment {
	
	private final UserGroup userGroup;
	private Optional<DynamicGroup> dynamicGroup;

	public DynamicGroupAssignment(UserGroup userGroup, Optional<DynamicGroup> dynamicGroup) {
		this.userGroup = userGroup;
		this.dynamicGroup = dynamicGroup;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	/**
	 * Jackson leaves the Optional itself out of JSON, so the output carries only the id from
	 * getDynamicGroupId.
	 */
	@JsonIgnore
	public Optional<DynamicGroup> getDynamicGroup() {
		return dynamicGroup;
	}
	
	public String getDynamicGroupId() {
		// Returns the assigned group's id, or an empty string when no dynamic group is assigned.
		return dynamicGroup.map(g -> g.getId()).orElse("");
	}

	public void setDynamicGroup(Optional<DynamicGroup> dynamicGroup) {
		this.dynamicGroup = dynamicGroup;
	}

}
