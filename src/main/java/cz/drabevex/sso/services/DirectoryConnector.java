package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.ex.PasswdException;
import cz.drabevex.sso.services.dynamicgroups.UserGroupSource;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connectory poskytuji existenci uzivatele + jeho heslo a seznam atributu
 */
public interface DirectoryConnector {
	
	/**
	 * Aliases under which the temporary and the permanent HW token values are exposed.
	 */
	public final static String X_HWTOKEN_TEMP_ALIAS = "x-hwtoken-temp";
	
	public final static String X_HWTOKEN_PERM_ALIAS = "x-hwtoken-perm";
	
	
	boolean isEnabled();
	
	/**
	 * Unikatni id konfiguracni sekce + veskere vysledky (authprocessor odkazuje jeste na connector id).
	 * @return
	 */
	String getID();
	
	
	/**
	 * human readable nazev zdroje identit
	 * @return
	 */
	String getName();
	
	/**
	 * Specfiikace typu a verze connectoru.
	 * Napr.: LDAP Connector (ESCapi) 1.0
	 * @return
	 */
	String getTypeName();
	
	
	/**
	 * Najde dle nastavenych patternu autentizacni metodu pro uzivatele, ktery se pokusil o autentizaci
	 * @param uid
	 * @return
	 */
	AuthMethod getAuthMethod(String uid);
	
	/**
	 * Odhaluje zda zdroj muze autentizovat uzivatele (bud cistou autentizaci nebo i permissions). ID_USER a ID_USER_DN funguji jen kdyz uzivatel je odhalen
	 * @param uid
	 * @return
	 */
	public AuthMethod findAuthMethod(String uid);

	
	/**
	 * All methods, not only the one chosen for a particular uid by getAuthMethod or
	 * findAuthMethod.
	 */
	public List<AuthMethod> getAuthMethods();

	/**
	 * Tells whether this source can authenticate uid.
	 */
	boolean canAuthenticate(String uid);
	
	/**
	 * Nacteni atributu uzivatele (ne zdroj). Nelze pouzit na skupinu.
	 * Lze pouzit i pro zdroje, ktere neumi autentizovat takze to fakticky je get attributu a podle nich mapovani permkaci.
	 * @param userDN - FDN uzivatele
	 * @throws DirectoryException 
	 */
	Map<String, Object> readAttributes(String userDN) throws DirectoryException;

	/**
	 * Nacteni atributu uzivatele (nebo skupiny? - zde volat na skupinu asi nejde) 
	 * Nelze pouzit na zdroj, ktery uz samotnou autentizaci.
	 * @param uid
	 * @param attributes precteny jen podle uvedenych atributu
	 * @param messages - chyby do messages, ale v nem mohou byt chyby zanechane i z findAuthMethod(uid).
	 * @return Vraci pouze ty atributy, ktere uspesne precteny, ale zato nevraci chybu v messages. Tzn. v messages
	 * je treba volat kontrolu serveru pomoci: serverHasError(uid);
	 */	
	Map<String, Object> readAttributes(String uid, Set<String> attributes, Messages messages);

	/**
	 * Metoda pro zjisteni ID uzivatele z nastaveni mapovani celeho zdroje identit (ne skupiny)
	 * @return ID pouzite k nalezeni uzivatele
	 */
	String getUserIdAttribute();
	
	/**
	 * Metoda pro zjisteni manuaklniho loginu - do jakych atributu zdroje identit se haseni uid@domena hleda.
	 * @return
	 */
	List<String> getManualLoginAttributes();
	
	/**
	 * Metoda pro zjisteni jmena perm. tokenoveho atributu
	 * @return
	 */
	String getHWTokenAttribute();
	
	/**
	 * Metoda pro zjisteni jmena docasneho tokenoveho atributu
	 * @return
	 */
	String getHwTokenTempAttribute();
	
	/**
	 * Used together with updateNetworkAddressAsync to record client IP addresses.
	 */
	NetworkAddressUpdateService getNetworkAddressUpdateService();
	
	/**
	 * Znovu otestuje nedostupne servery
	 */
	void testOfflineServers(Messages rc);
	
	/**
	 * Pokusi se nerychlejsim asynchronimnim zpusobem overit dostupnost serveru
	 * @param rc
	 */
	void diagnose(Messages rc);

	/**
	 * stop connectoru
	 */
	void stop();

	/**
	 * The result arrives through processor, not through a return value or exception.
	 */
	void checkPasswordAsync(String uid, String password, CheckPasswordProcessor processor);

	/**
	 * Zkusi autentizovat uzivatele podle atributu uzitych v resource info
	 * @param atrname
	 * @param values
	 * @param processor
	 */
	void uidAuth(String atrname, List<String> values, ManualAuthProcessor processor);

	/**
	 * Asynchronous variant of uidAuth; the result again arrives through processor.
	 */
	void uidAuthAsync(String atrname, List<String> values, ManualAuthProcessor processor);

	/**
	 * Zkusi autentizovat uzivatele podle jmena
	 * @param uid
	 * @param password
	 * @param processsor
	 */
	void authUser(String uid, String password, ManualAuthProcessor processsor);
	
	/**
	 * Authentizace uzivatele skrz zdroj identit
	 * @param uid
	 * @param password
	 * @param processsor
	 */
	void authUserAsync(String uid, String password, ManualAuthProcessor processsor);
	
	/**
	 * Ziskej IDecka SAML service provideru z konektoru.
	 * 
	 * @return mnozina IDecek
	 */
	Set<String> getSamlServiceProviders();

	/**
	 * Counterpart of getSamlServiceProviders for OIDC clients.
	 */
	Set<String> getOIDCClients();
	

	/**
	 * Failures are reported as PasswdException.
	 */
	void setPassword(String uid, String oldPassword, String newPassword) throws PasswdException;

	/**
	 * Returns without waiting for the update.
	 */
	void updateNetworkAddressAsync(String ipAddress);

	/**
	 * When false, the HW token attributes and updateHWTokens are not expected to be used.
	 */
	boolean isHWTokenEnabled();

	/**
	 * @param dn
	 * @param permTokens
	 * @param tempTokens
	 * @throws DirectoryException
	 */
	void updateHWTokens(ConnectorDn dn, Set<String> permTokens, Set<String> tempTokens) throws DirectoryException, InvalidParamException;
	
	/**
	 * ConnectorDn strips this base from DNs; an empty base leaves DNs whole.
	 */
	String getSearchBase();

	/**
	 * Resolvuje ze zadane pole skupin jednotlive uzivatele v Directory Connectoru
	 * @param rc
	 * @param groups
	 * @param users 
	 */
	int resolveGroupMembers(List<String> groups, Set<String> users, Set<String> groupDns, Set<String> unresolvedUsers, Messages rc);
	
	/**
	 * Resolvuje cleny skupiny
	 * @param group
	 * @param users
	 * @param consumeGroups
	 * @throws DirectoryException
	 */
	Set<String> resolveGroupMembers(String group, Set<String> users, Set<String> consumeGroups) throws DirectoryException;

	/**
	 * @param currentDN
	 * @param withSubtree
	 * @param includeHiddenAttributes
	 * @param messages
	 * @return
	 */
	LDAPQueryResults list(String currentDN, boolean withSubtree, boolean includeHiddenAttributes, Messages messages);
	
	/**
	 * @param currentDN
	 * @param filter
	 * @param withSubtree
	 * @param includeDebugInfo
	 * @param messages
	 * @return
	 */
	LDAPQueryResults search(String currentDN,
							String filter,
							boolean withSubtree,
							boolean includeDebugInfo,
							Messages messages);
	
	/**
	 * Executor that runs this connector's LDAP tasks.
	 */
	LDAPTaskExecutor getTaskExecutor();
	
	/** 
	 * Get existing dynamic group source for the connector.
	 * @param config - connector-specific required data
	 * @return the dynamic group sorce
	 */
	public UserGroupSource createUserGroupSource(ConfigSection config);

	/**
	 * manual selects the attribute set used for manual login instead of automatic login.
	 */
	public List<String> getAuthAttributes(boolean manual);
}
