/*
 * Answers permission questions about users configured in the authentication section's kshieldUsers
 * list. The constructor indexes these users by DN. Each check by DN looks the user up and
 * delegates to the matching check on a user object, which returns false for null. Each list method
 * walks the map and collects the DNs that pass that check.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.libs.config.Config;
import cz.drabevex.sso.services.KShieldUser;
import cz.drabevex.sso.services.RoleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RoleServiceImpl implements RoleService {

	private final Map<String, KShieldUser> users;
	/**
	 * Returned only by getUser for the exact string "admin". It is not stored in users, so the
	 * DN-based checks and the user lists never see it.
	 */
	private final KShieldUser adminUser = new KShieldUser("admin", true, true, true, true, true);
	
	public RoleServiceImpl(Config config) {
		List<KShieldUser> kshieldUsers = config.getSection("authentication").getObjects("kshieldUsers", KShieldUser.class);
		// Lookups ignore DN case, so two configured entries that differ only in case collapse into
		// one and the later one wins. Iteration follows case-insensitive DN order, so the list
		// methods return sorted DNs; a null list leaves the map empty.
		users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (kshieldUsers != null) {
			for (KShieldUser user : kshieldUsers) {
				users.put(user.getDn(),user);
			}
		}
	}
	
	@Override
	public boolean hasAdminAccess(String userDN) {
		KShieldUser user = users.get(userDN);
		return hasAdminAccess(user);
	}

	@Override
	public boolean hasAdminAccess(KShieldUser user) {
		return user != null && user.isAdminUser();
	}

	@Override
	public boolean hasTokenmanAccess(String userDN) {
		KShieldUser user = users.get(userDN);
		return hasTokenmanAccess(user);
	}

	@Override
	public boolean hasTokenmanAccess(KShieldUser user) {
		// Admin implies tokenman access, and so does either of the two edit flags.
		return user != null && (user.isAdminUser() || user.isTokenmanEditPerm() || user.isTokenmanEditTemp());
	}

	@Override
	public boolean hasMessagingAccess(String userDN) {
		KShieldUser user = users.get(userDN);
		return hasMessagingAccess(user);
	}

	@Override
	public boolean hasMessagingAccess(KShieldUser user) {
		return user != null && (user.isAdminUser() || user.isMessagingUser());
	}

	@Override
	public boolean hasDynamicGroupsAccess(String userDN) {
		KShieldUser user  = users.get(userDN);
		return hasDynamicGroupsAccess(user);
	}
	
	@Override
	public boolean hasDynamicGroupsAccess(KShieldUser user) {
		// Unlike the other checks, the admin flag does not grant this one.
		return user != null && user.isDynamicGroupsUser();
	}
	
	@Override
	public List<String> getTokenmanUsers() {
		final List<String> ret = new ArrayList<>();
		for (Map.Entry<String, KShieldUser> entry : users.entrySet()) {
			KShieldUser user = entry.getValue();
			if (hasTokenmanAccess(user)) {
				ret.add(user.getDn());
			}
		}
		return ret;
	}

	@Override
	public List<String> getMessagingUsers() {
		final List<String> ret = new ArrayList<>();
		for (Map.Entry<String, KShieldUser> entry : users.entrySet()) {
			KShieldUser user = entry.getValue();
			if (hasMessagingAccess(user)) {
				ret.add(user.getDn());
			}
		}
		return ret;
	}

	@Override
	public List<String> getAdminUsers() {
		final List<String> ret = new ArrayList<>();
		for (Map.Entry<String, KShieldUser> entry : users.entrySet()) {
			final KShieldUser user = entry.getValue();
			if (hasAdminAccess(user)) {
				ret.add(user.getDn());
			}
		}
		return ret;
	}

	@Override
	public KShieldUser getUser(String userDn) {
		// This comparison is case-sensitive, unlike the map lookup below, so "Admin" is looked up
		// among the configured users.
		if ("admin".equals(userDn)) {
			// built-in admin has all permissions
			return adminUser; 
		}
		return users.get(userDn);
	}

	@Override
	public List<String> getDynamicGroupsUsers() {
		final List<String> ret = new ArrayList<>();
		for (Map.Entry<String, KShieldUser> entry : users.entrySet()) {
			KShieldUser user = entry.getValue();
			if (hasDynamicGroupsAccess(user)) {
				ret.add(user.getDn());
			}
		}
		return ret;
	}
	
}
