package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.ex.DirectoryException;

import java.util.List;
import java.util.Set;

/**
 * Interface for classes that need to resolve the complete list of members for LDAP groups.
 * Must be implemented by any provider of directory services, both internal (i.e. LDAPService) and external (DirectoryConnector)  
 */
public interface GroupMemberResolver {

	/**
	 * Expands a list of groups to the set of users in these groups
	 * @param groups IDs of groups to be expanded (may also mix groups and users)
	 * @param userIds initially, an empty set - in this set, expanded user IDs will be accumulated
	 * @param expandedGroups Initially, a set containing all the initially given groups - when the everyGroupIds bit is not set, only groups specified in this set are expanded. this set will serve internally as a set of IDS of already expanded groups
	 * @param ignoredGroups a set of groups that should be ignored (resulting from recursive group membership),
	 *  but may not be equal to expandedGroups (this is only for internal use in recursive calls); 
	 * @param messages this is the DTO for storing messages seen by user
	 * @return returns expanded users
	 * @throws ServiceException if processing fails
	 */
	Set<String> resolveGroupMembers(List<String> groups, Set<String> userIds, Set<String> expandedGroups, Set<String> ignoredGroups, Messages messages) throws ServiceException;

	/**
	 * Resolves members of the single provided group
	 * @param connectorId ID of the connector, @see ConnectorDn
	 * @param groupDn DN of the group (may also reference a user or another group)
	 * @return resolved users in the provided group
	 * @throws DirectoryException if the resolving members through the LDAP connection fails 
	 */
	Set<String> resolveGroupMembers(String connectorId, String groupDn) throws DirectoryException;
	
}
