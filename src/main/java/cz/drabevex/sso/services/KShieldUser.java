/*
 * Holds one user's DN with permission flags for administration, messaging, dynamic groups and two
 * kinds of token editing, and renders itself as JSON in toString.
 */
package cz.drabevex.sso.services;

import cz.drabevex.libs.config.json.JsonUtils;

public class KShieldUser {

	private String dn;
	private boolean adminUser;
	private boolean messagingUser;
	private boolean tokenmanEditPerm;
	private boolean tokenmanEditTemp;
	private boolean dynamicGroupsUser;

	/**
	 * Leaves dn null and every flag false until the setters are called.
	 */
	public KShieldUser() {
		super();
	}

	/**
	 * The five booleans share a type and follow the field order, so a swapped argument still
	 * compiles; check call sites when changing this signature.
	 */
	public KShieldUser(String dn, boolean adminUser, boolean messagingUser, boolean tokenmanEditPerm, boolean tokenmanEditTemp, boolean dynamicGroupsUser) {
		super();
		this.dn = dn;
		this.adminUser = adminUser;
		this.messagingUser = messagingUser;
		this.tokenmanEditPerm = tokenmanEditPerm;
		this.tokenmanEditTemp = tokenmanEditTemp;
		this.dynamicGroupsUser = dynamicGroupsUser;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public boolean isAdminUser() {
		return adminUser;
	}

	public void setAdminUser(boolean adminUser) {
		this.adminUser = adminUser;
	}

	public boolean isMessagingUser() {
		return messagingUser;
	}

	public void setMessagingUser(boolean messagingUser) {
		this.messagingUser = messagingUser;
	}

	public boolean isTokenmanEditPerm() {
		return tokenmanEditPerm;
	}

	public void setTokenmanEditPerm(boolean tokenmanEditPerm) {
		this.tokenmanEditPerm = tokenmanEditPerm;
	}

	public boolean isTokenmanEditTemp() {
		return tokenmanEditTemp;
	}

	public void setTokenmanEditTemp(boolean tokenmanEditTemp) {
		this.tokenmanEditTemp = tokenmanEditTemp;
	}

	public boolean isDynamicGroupsUser() {
		return dynamicGroupsUser;
	}

	public void setDynamicGroupsUser(boolean dynamicGroupsUser) {
		this.dynamicGroupsUser = dynamicGroupsUser;
	}

	@Override
	public String toString() {
		// Delegates formatting to JsonUtils, so adding a property to this class can change the
		// text returned here.
		return JsonUtils.toString(this);
	}


}
