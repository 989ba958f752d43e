/*
 * Answers access checks for the admin, tokenman, messaging and dynamic-groups roles, given either
 * a login or a KShieldUser, lists the users holding each role, and looks up a KShieldUser by
 * login.
 */
package cz.drabevex.sso.services;

import java.util.List;

public interface RoleService {
	boolean hasAdminAccess(String login);
	boolean hasTokenmanAccess(String login);
	boolean hasMessagingAccess(String login);
	boolean hasDynamicGroupsAccess(String login);

	boolean hasAdminAccess(KShieldUser user);
	boolean hasTokenmanAccess(KShieldUser user);
	boolean hasMessagingAccess(KShieldUser user);
	boolean hasDynamicGroupsAccess(KShieldUser user);

	List<String> getTokenmanUsers();
	List<String> getMessagingUsers();
	List<String> getDynamicGroupsUsers();
	List<String> getAdminUsers();

	KShieldUser getUser(String userLogin);
}
