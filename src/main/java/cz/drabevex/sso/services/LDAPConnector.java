/*
 * Defines what a single LDAP directory connector must offer beyond DirectoryConnector: obtaining
 * and releasing connections, per-key access locking, search settings, authentication methods,
 * token and network-address attributes, attribute reads, password changes and diagnostics.
 */
package cz.drabevex.sso.services;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAPSchemaCache;
import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.services.auth.UserAuthenticator;
import cz.drabevex.sso.services.auth.impl.AbstractLDAPAuthMethod;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LDAPConnector extends DirectoryConnector {

	String ATTR_GUID = "x-guid"; // fake attribute - used internally to refer to the eDirectory GUID

	String getName();
	String getID();
	
	public LDAPConnection getConnection() throws LDAPException;
	public LDAPConnection getConnection(String bindDN, String password, boolean failover) throws LDAPException;

	public void releaseConnection(LDAPConnection conn);

	/**
	 * accessLock and accessUnlock take the same key, so a lock taken for a key is matched by an
	 * unlock with that key.
	 */
	public void accessLock(String key);
	public void accessUnlock(String key);
	
	public String getSearchBase();
	public String getUserIdAttribute();
	
	public void addAuthMethod(AbstractLDAPAuthMethod method);
	public AuthMethod findAuthMethod(String name);
	public AuthMethod getAuthMethod(String name);
	
	public boolean isEnabled();
	
	void setNetworkAddressUpdateService(NetworkAddressUpdateService networkAddressUpdateService);
 	NetworkAddressUpdateService getNetworkAddressUpdateService();
	

	/**
	 * Writes findings into the caller's Messages rather than returning them.
	 */
	public void diagnose(Messages msg);

	/**
	 * Test offline and unreachable servers, log the exceptions
	 * @param messages
	 */
	public void testOfflineServers(Messages messages);

	public boolean canAuthenticate(String loginId);

	public String getAuxiliaryClassName();
	public String getTokenAttribute();
	public String getNetworkAddressAttribute();

	void setAuxiliaryClassName(String auxiliaryClassName);
	void setTokenAttribute(String tokenAttribute);
	void setNetworkAddressAttribute(String networkAddressAttribute);

	/**
	 * Failures while reading surface as DirectoryException rather than LDAPException.
	 */
	Map<String, Object> readAttributes(String dn) throws DirectoryException;

	void setOptionalAPIAttributes(Set<String> optionalAPIAttributes);
	Set<String> getOptionalAPIAttributes();

	public int getSearchScope();


	List<String> getManualLoginAttributes();
	void setManualLoginAttributes(List<String> manualLoginAttributes);

	void setSamlServiceProviders(Set<String> serviceProviders);
	/**
	 * Only SAML service providers have a getter here; OIDC clients can be set but not read back
	 * through this interface.
	 */
	void setOidcClients(Set<String> oidcClients);
	Set<String> getSamlServiceProviders();
	
	/**
	 * Only a setter is declared, so this flag cannot be read back through the interface.
	 */
	public void setReadGroupMembership(boolean readGroupMembership);
	boolean isLoadBalancing();
	
	public void setLoadBalancing(boolean loadBalancing);	
	LDAPSchemaCache getSchema();

	LDAPTaskExecutor getTaskExecutor();
	void setTaskExecutor(LDAPTaskExecutor executor);
	
	/**
	 * Takes an already open connection and entry, so it can run inside an operation that holds a
	 * connection.
	 */
	void ensureUserSchemaExtension(LDAPConnection conn, LDAPEntry entry);
	
	void setAttributeAliases(List<AttributeAlias> aliases);

	public boolean isHWTokenEnabled();
	
	public String getHWTokenAttribute();	
 
	/**
	 * Modify user's password (through LDAP operation) 
	 * @param connection
	 * @param userDn
	 * @param newPassword
	 * @param oldPassword
	 * @throws LDAPException
	 */
	void setUserPassword(LDAPConnection connection, String userDn, String newPassword, String oldPassword) throws LDAPException;

	
	
	public LDAPServerType getType();

	public String getHwTokenTempAttribute();
	public String getHwTokenAuxiliaryClassName();

	public void stop();
	
	public String getGuidAttribute();

	public void setAuthenticator(UserAuthenticator authenticator);
	public UserAuthenticator getAuthenticator();

	public int getSearchPageSize();

	DerefAliases getDerefAliases();

	boolean isValidateAcls();

}
