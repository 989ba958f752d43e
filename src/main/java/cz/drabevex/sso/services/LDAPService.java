package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.ex.InvalidParamException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.ldap.LdapName;

/**
 *  The LDAPService nowadays rather serves 
 *  as a dispatcher/multiplexer for several LDAP directory connectors 
 */
public interface LDAPService extends GroupMemberResolver {

	/**
	 * Do not use connector prefix in DN, connector is referenced using an explicitly provided connector ID, see hereunder  
	 */
	public static final String VIRTUAL_CONNECTOR_ID = "[virtual]";
	
	/** 
	 * list entries from the default directory connector 
	 */
	LDAPQueryResults list(String dn, boolean isObjectClassSearch, Messages messages) throws InvalidParamException;
	
	/**
	 * read entry attributes from the default directory connector
	 */
	Map<String, Object> readAttributes(String dn, Set<String> attributes, Messages messages) throws InvalidParamException;
	
	/**
	 * Updates tokens on an user entry in LDAP - should register/revoke the tokens in LDAP 
	 * @param dn DN of the user, with connector prefix
	 * @param addedTokens tokens to add
	 * @param removedTokens tokens to remove
	 * @param messages DTO for messages, newly generated messages will be appended here 
	 */
	void updateTokens(String dn, Set<String> addedTokens, Set<String> removedTokens, Messages messages) throws InvalidParamException;
	
	/**
	 * Search the base DN with a specified ldap search filter
	 * If base DN is not defined, the search filter must contain CN with this neatly formatted DN:  
	 * e.g. (&(objectClass=person)(CN=CN=someuser,OU=people,O=org,C=cz)) 
	 * @param connectorId ID of the connector, @see ConnectorDn
	 * @param baseDn base root where to search, may have no connector prefix 
	 * @param searchFilter LDAP filter
	 * @return
	 */
	LDAPQueryResults search(String connectorId, String baseDn, String searchFilter, Messages messages, boolean compactFormat) throws InvalidParamException;
	
	/**
	 * List the DNs of users and groups directly under given baseDN 
	 * @param connectorId ID of the connector, @see ConnectorDn
	 * @param baseDn base root where to search, may have no connector prefix 
	 * @param addUserIconMapping 
	 * @param compactFormat 
	 * @return
	 * @throws InvalidParamException
	 */
	LDAPQueryResults list( String connectorId, String baseDn, boolean addUserIconMapping, boolean compactFormat, Messages messages) throws InvalidParamException;

	/**
	 * read entry attributes from the connector
	 */
	Map<String, Object> readAttributes(String connectorId, String dn, Set<String> attributes, final Messages msg) throws InvalidParamException;

	/**
	 * Returns connector object by its id
	 * @param connectorId
	 */
	DirectoryConnector getConnector(String connectorId) throws InvalidParamException;

	/**
	 * Find connector available under given RDN
	 * @param rdn
	 * @return
	 */
	public DirectoryConnector getConnectorForRdn(String rdn) throws InvalidParamException;
	
	/**
	 * parse prefixed ID and return a structure with prefix part id found (either connector ID or virtual connector ID)  
	 * Parsing happens (in very rare cases may be exception to this rule) at the begginning of the string.
	 * @param prefixedConnectorId 
	 * @return the parsed structure (prefix part may be null)
	 * @throws InvalidParamException 
	 */
	public ConnectorDn parseConnectorDn(String prefixedConnectorId) throws InvalidParamException;

	/**
	 * All connectors known to the service. getEnabledConnectors narrows this list to the ones that
	 * are switched on.
	 */
	public List<DirectoryConnector> getConnectors();
	
	public List<DirectoryConnector> getEnabledConnectors();
	
	/**
	 * Returns the connectors in the same LDAPQueryResults form that list and search use, so they
	 * can be shown and browsed like directory entries.
	 */
	LDAPQueryResults listConnectors();

	/**
	 * Parses the DN into a javax.naming LdapName. Its RDNs are indexed from the right: for
	 * "CN=a,OU=b", getRdn(0) is "OU=b" and getRdn(1) is "CN=a". A malformed DN is reported as
	 * InvalidParamException, because the checked InvalidNameException is not declared here.
	 */
	LdapName toLdapName(String dn) throws InvalidParamException;

	public DirectoryConnectorService getConnectorService();
	
	public void stop();
	
}
