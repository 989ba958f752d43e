package cz.drabevex.sso.services;

import cz.drabevex.sso.services.dynamicgroups.DynamicGroupMonitor;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps user groups, identified by ConnectorDn, to dynamic groups.
 */
public interface DynamicGroupService {

	/** List all dynamic groups available for the installation.
	 * @return list of the groups
	 */
	Map<String, DynamicGroup> groups();
	
	/**
	 * List user groups and assigned dynamic groups.
	 */
	List<DynamicGroupAssignment> assignments();
	
	/** Get the dymamin group assigned for a user group.
	 * @param connectorDn - the user group dn
	 * @return the dynamic group or empty if no assignment exists
	 */
	Optional<DynamicGroup> forUserGroup(ConnectorDn connectorDn);
	
	/**
	 * Get the first dynamic group assigned to any group where the user is an active member.
	 * @param userInfo - the info of the user 
	 * @return the dynamic group or empty
	 */
	Optional<DynamicGroup> forUser(UserInfo userInfo);

	/**
	 * Set the dynamic group for the user group.
	 * @param connectorDn - the user group dn
	 * @param groupId - the dynamic group id (or empty to remove any existing assignment)
	 */
	void set(ConnectorDn connectorDn, Optional<String> groupId);
	
	/**
	 * Set the dynamic group monitor to recieve changes
	 * @param monitor - the monitor instance
	 */
	void setMonitor(DynamicGroupMonitor monitor);

	/**
	 * Reset the in-memory cache.
	 */
	void invalidateGroupCache();

	/**
	 * Returns a display name for the user group identified by connectorDn.
	 */
	String groupName(ConnectorDn connectorDn);
}
