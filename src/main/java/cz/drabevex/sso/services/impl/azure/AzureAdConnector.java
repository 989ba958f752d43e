/*
 * Connects the directory-connector abstraction to a Microsoft Graph tenant, exposing users and
 * groups as synthetic DNs of the form "user=<displayName>,id=<objectId>" or
 * "group=<displayName>,id=<objectId>" that are parsed back to object ids for Graph calls.
 * Application-level calls borrow a pooled client from clientPool through getApplicationClient, and
 * every such borrow first runs configureKShieldSchema, which finds or creates the schema extension
 * and stores its id in schemaExtensionId. That id feeds the user select list, the hardware-token
 * attribute names, search filters and token patches. Password-based calls instead build a one-off
 * client from user credentials. Paged Graph results are walked by readUsers, readGroups and
 * readResponse, and asynchronous authentication is handed to task objects run on an
 * LDAPTaskExecutor.
 */
package cz.drabevex.sso.services.impl.azure;

import com.azure.identity.UsernamePasswordCredential;
import com.azure.identity.UsernamePasswordCredentialBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.BaseCollectionPage;
import com.microsoft.graph.http.BaseCollectionRequestBuilder;
import com.microsoft.graph.http.BaseCollectionResponse;
import com.microsoft.graph.http.BaseEntityCollectionRequest;
import com.microsoft.graph.http.BaseRequestBuilder;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.ExtensionSchemaProperty;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.SchemaExtension;
import com.microsoft.graph.models.User;
import com.microsoft.graph.models.UserChangePasswordParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.GroupCollectionPage;
import com.microsoft.graph.requests.GroupCollectionRequest;
import com.microsoft.graph.requests.GroupCollectionRequestBuilder;
import com.microsoft.graph.requests.SchemaExtensionCollectionPage;
import com.microsoft.graph.requests.SchemaExtensionCollectionRequest;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.microsoft.graph.requests.UserCollectionRequestBuilder;
import com.microsoft.graph.requests.UserRequestBuilder;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.ex.PasswdException;
import cz.drabevex.sso.pool.ConnectionException;
import cz.drabevex.sso.pool.ConnectionPool;
import cz.drabevex.sso.pool.ConnectionProvider;
import cz.drabevex.sso.pool.PooledConnection;
import cz.drabevex.sso.services.AbstractDirectoryConnector;
import cz.drabevex.sso.services.AuthMethod;
import cz.drabevex.sso.services.CheckPasswordProcessor;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.LDAPQueryResults;
import cz.drabevex.sso.services.LDAPTaskExecutor;
import cz.drabevex.sso.services.ManualAuthProcessor;
import cz.drabevex.sso.services.NetworkAddressUpdateService;
import cz.drabevex.sso.services.auth.AuthFailedException;
import cz.drabevex.sso.services.auth.impl.AuthUtils;
import cz.drabevex.sso.services.dynamicgroups.UserGroupSource;
import cz.drabevex.sso.services.impl.ldap.LDAPGroup;
import cz.drabevex.sso.services.impl.ldap.LDAPUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import okhttp3.Request;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureAdConnector extends AbstractDirectoryConnector {
	/**
	 * Property names inside the schema extension, used when creating it, reading token values in
	 * getuserAttributes and patching them in updateHWTokens.
	 */
	private static final String HW_TOKEN_ATTRIBUTE_TEMP = "hwTokenAttributeTemp";
	private static final String HW_TOKEN_ATTRIBUTE_PERM = "hwTokenAttributePerm";
	/**
	 * Suffix used when creating the extension and, through endsWith in configureKShieldSchema, to
	 * recognise an existing extension whose id has any prefix before it.
	 */
	private static final String KSHIELD_EXTENSION_ATTRIBUTES = "kshieldExtension";
	private static final Logger log = LoggerFactory.getLogger(AzureAdConnector.class);

	private final String id;
	private final String name;
	private final boolean enabled;
	private final String userIdAttribute;
	private final String guidAttribute;
	private final boolean enableHWToken;
	/**
	 * The connector's only auth method; getAuthMethod, findAuthMethod and getAuthMethods all hand
	 * out this one instance.
	 */
	private final AzureAdManualAuthMethod authMethod;
	/**
	 * Not set by the constructor; checkPasswordAsync and uidAuthAsync run on it, so
	 * setTaskExecutor must be called before them.
	 */
	private LDAPTaskExecutor taskExecutor;
	/**
	 * Pool of Graph clients signed in with the tenant, client id and client secret; every borrow
	 * must be closed to return the client to the pool.
	 */
	private final ConnectionPool<GraphServiceClient<Request>> clientPool;
	private final String azureAdDomain;

	private final String tenantId;
	private final String clientId;
	private final String clientSecret;

	/**
	 * Scopes requested by the per-user clients built in authenticatedUserPrincipalRequest; the
	 * constructor adds only "User.Read".
	 */
	List<String> scopes = new ArrayList<>();

	/**
	 * Never null after construction, because a null result from StringList.toSet is replaced by an
	 * empty TreeSet.
	 */
	private Set<String> samlServiceProviders;

	private Set<String> oidcClients;

	/**
	 * Null until the first getApplicationClient call stores the id found or created by
	 * configureKShieldSchema; it is later overwritten on every borrow with the current id.
	 */
	private String schemaExtensionId;

	/**
	 * Select list for user reads. Appending the extension id makes Graph return the extension's
	 * values, which arrive in additionalDataManager under that same id, where getuserAttributes
	 * looks for them.
	 */
	private String allAzureADUserAttributes() {
		return "id,accountEnabled,displayName,givenName,surname,mail,otherMails,userPrincipalName,officeLocation,userType,city,country,department,postalCode,employeeId,employeeType,mailNickname,mobilePhone,preferredLanguage,"
				+ schemaExtensionId;
	}

	/**
	 * Reads all settings from the config section. A blank displayName falls back to the instance
	 * id, and the connection settings are trimmed to empty rather than left null.
	 */
	public AzureAdConnector(ConfigSection cs) {
		id = cs.getInstanceID();
		String displayName = cs.get("displayName");
		if (StringUtils.isBlank(displayName)) {
			name = id;
		} else {
			name = displayName;
		}
		enabled = cs.getBoolean("enabled");

		azureAdDomain = ValueUtil.trimToEmpty(cs.get("azureAdDomain"));
		tenantId = ValueUtil.trimToEmpty(cs.get("tenantId"));
		clientId = ValueUtil.trimToEmpty(cs.get("clientId"));
		clientSecret = ValueUtil.trimToEmpty(cs.get("clientSecret"));
		userIdAttribute = cs.get("userIdAttribute");

		guidAttribute = cs.get("guidAttribute");

		// enableHWToken and the flag passed to the auth method below are read from the same key,
		// enableHWTokenMethod.
		enableHWToken = cs.getBoolean("enableHWTokenMethod");

		boolean enableManualMethod = cs.getBoolean("enableManualMethod");
		boolean enableHWTokenMethod = cs.getBoolean("enableHWTokenMethod");

		authMethod = new AzureAdManualAuthMethod(this, enableManualMethod, enableHWTokenMethod);

		samlServiceProviders = StringList.toSet(cs.getValues("samlServiceProviders"));
		if(samlServiceProviders == null) {
			samlServiceProviders = new TreeSet<String>();
		}

		oidcClients = StringList.toSet(cs.getValues("oidcClients"));

		if(oidcClients == null) {
			oidcClients = new TreeSet<String>();
		}

		// The provider receives the app credentials, so pooled clients act as the application, not
		// as any user.
		ConnectionProvider<GraphServiceClient<Request>> connectionProvider = new AzureAdClientProvider(tenantId, clientId, clientSecret);
		clientPool = new ConnectionPool<GraphServiceClient<Request>>(connectionProvider, 8);

		scopes.add("User.Read");
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTypeName() {
		return "AZUREAD";
	}

	@Override
	public AuthMethod getAuthMethod(String authMethodName) {
		// "Manual" is the only recognised name; any other name yields null.
		if("Manual".equals(authMethodName)) {
			return authMethod;
		} else {
			return null;
		}
	}

	@Override
	public AuthMethod findAuthMethod(String authMethodId) {
		if(authMethod.match(authMethodId)) {
			return authMethod;
		} else {
			return null;
		}
	}

	@Override
	public String getUserIdAttribute() {
		return userIdAttribute;
	}

	/**
	 * Null here means no extra login attributes; makeManualAuthFilter accepts a null list and then
	 * matches only the user id attribute.
	 */
	@Override
	public List<String> getManualLoginAttributes() {
		return null;
	}

	/**
	 * Path-style name "<extensionId>/hwTokenAttributePerm", used both as a filter attribute in
	 * search and as a map key in getuserAttributes.
	 */
	@Override
	public String getHWTokenAttribute() {
		return schemaExtensionId + "/" + HW_TOKEN_ATTRIBUTE_PERM;
	}

	@Override
	public String getHwTokenTempAttribute() {
		return schemaExtensionId + "/" + HW_TOKEN_ATTRIBUTE_TEMP;
	}
	
	@Override
	public NetworkAddressUpdateService getNetworkAddressUpdateService() {
		return null;
	}

	@Override
	public void testOfflineServers(Messages msg) {
	}

	@Override
	public void diagnose(Messages msg) {
	}

	@Override
	public void stop() {
	}

	/**
	 * Any RDN starting with "user=" marks a user. Every other DN, including group DNs and
	 * malformed ones, is treated as a non-user, and parseGroupId relies on that.
	 */
	public boolean isUser(LdapName distinguishedName) {
		Enumeration<String> i = distinguishedName.getAll();
		while(i.hasMoreElements()) {
			String rdn = i.nextElement();
			if(rdn.startsWith("user=")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rdn.escapeValue backslash-escapes special characters, so a display name "Doe, Jo" with id
	 * "a1" becomes "user=Doe\, Jo,id=a1". Only the id part is used when the DN is resolved back.
	 */
	static String toUserDn(User user) {
		return "user="+Rdn.escapeValue(user.displayName)+",id=" + Rdn.escapeValue(user.id);
	}

	static String toGroupDn(Group group) {
		return "group="+Rdn.escapeValue(group.displayName)+",id=" + Rdn.escapeValue(group.id);
	}

	/**
	 * Every borrow re-runs the schema lookup before the client is returned; callers close the
	 * result (try-with-resources) to give it back to the pool.
	 */
	private PooledConnection<GraphServiceClient<Request>> getApplicationClient() throws ConnectionException {
		PooledConnection<GraphServiceClient<Request>> ret = clientPool.get();
		configureKShieldSchema(ret);
		return ret;
	}

	/**
	 * Synchronized on the connector so that concurrent borrowers run the list-then-create sequence
	 * one at a time. It lists extensions whose owner equals clientId, keeps those whose id ends
	 * with the suffix, and creates a User-targeted extension with two String properties when none
	 * match.
	 */
	private synchronized void configureKShieldSchema(PooledConnection<GraphServiceClient<Request>> ret) {
		GraphServiceClient<Request> client = ret.connection();
		SchemaExtensionCollectionPage page = client.schemaExtensions().buildRequest().filter("owner eq '"+clientId+"'").get();
		List<SchemaExtension> extensions = new ArrayList<SchemaExtension>();
		readResponse(page, (SchemaExtension schemaExtension) -> {
			if(schemaExtension.id.endsWith(KSHIELD_EXTENSION_ATTRIBUTES)) {
				extensions.add(schemaExtension);
			}

			log.debug("found: " + schemaExtension.id);
		});

		if(extensions.isEmpty()) {
			SchemaExtension kshieldSchemaExtension= new SchemaExtension();
			kshieldSchemaExtension.id = KSHIELD_EXTENSION_ATTRIBUTES;
			kshieldSchemaExtension.description = "KeySheild SSO Schema Extension";
			kshieldSchemaExtension.owner = clientId;
			kshieldSchemaExtension.targetTypes = new ArrayList<String>();
			kshieldSchemaExtension.targetTypes.add("User");

			ExtensionSchemaProperty hwTokenAttributePermProperty = new ExtensionSchemaProperty();
			hwTokenAttributePermProperty.name = HW_TOKEN_ATTRIBUTE_PERM;
			hwTokenAttributePermProperty.type = "String";

			ExtensionSchemaProperty hwTokenAttributeTempProperty = new ExtensionSchemaProperty();
			hwTokenAttributeTempProperty.name = HW_TOKEN_ATTRIBUTE_TEMP;
			hwTokenAttributeTempProperty.type = "String";

			kshieldSchemaExtension.properties = new ArrayList<ExtensionSchemaProperty>();
			kshieldSchemaExtension.properties.add(hwTokenAttributePermProperty);
			kshieldSchemaExtension.properties.add(hwTokenAttributeTempProperty);

			// The id returned by the service is stored rather than the requested one, since later
			// selects and patches must use the id Graph actually assigned.
			SchemaExtension created = client.schemaExtensions().buildRequest().post(kshieldSchemaExtension);
			schemaExtensionId = created.id;
			log.debug("found: " + created.id);
		} else {
			// When several extensions match, the first one returned is used.
			schemaExtensionId = extensions.get(0).id;
		}
	}

	/**
	 * Takes the first RDN starting with "id=" and parses it with Rdn to undo escaping: "id=a\,1"
	 * yields "a,1". A DN without an id RDN is rejected.
	 */
	private String getId(LdapName distinguishedName) throws DirectoryException, NamingException {
		Enumeration<String> i = distinguishedName.getAll();
		while(i.hasMoreElements()) {
			String rdn = i.nextElement();
			if(rdn.startsWith("id=")) {
				return new Rdn(rdn).toAttributes().get("id").get().toString();
			}
		}
		throw new DirectoryException("Azure AD DN must contain object id!");
	}

	public User readUser(String dn) throws DirectoryException {
		return userRequest(dn, (GraphServiceClient<Request> client, String userId) -> {
			User user = client.users(userId).buildRequest().select(allAzureADUserAttributes()).get();
			return user;
		});
	}

	/**
	 * Rejects DNs without a "user=" RDN; an unparsable DN's NamingException is wrapped in
	 * DirectoryException.
	 */
	private String parseUserId(String dn) throws DirectoryException {
		try {
			LdapName distinguishedName = new LdapName(dn);
			if(!isUser(distinguishedName)) {
				throw new DirectoryException("'" + dn + "' is not a vaild Azure AD user DN!");
			}
			return getId(distinguishedName);
		} catch(NamingException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Accepts any DN that is not a user DN; a group name without an id RDN still fails in getId.
	 */
	private String parseGroupId(String dn) throws DirectoryException {
		try {
			LdapName distinguishedName = new LdapName(dn);
			if(isUser(distinguishedName)) {
				throw new DirectoryException("'" + dn + "' is not a vaild Azure AD group DN!");
			}
			return getId(distinguishedName);
		} catch(NamingException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Borrows a pooled client, runs the action and returns the client on exit, even when the
	 * action throws. Only ConnectionException is wrapped here; DirectoryException and unchecked
	 * Graph exceptions from the action pass through unchanged.
	 */
	private <T> T applicationRequest(ApplicationRequestAction<T> action) throws DirectoryException {
		try {
			try (PooledConnection<GraphServiceClient<Request>> pooled = getApplicationClient()) {
				GraphServiceClient<Request> client = pooled.connection();
				return action.invoke(client);
			}
		} catch(ConnectionException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * The DN is parsed before borrowing, so a malformed or non-user DN fails without touching the
	 * pool.
	 */
	private <T> T userRequest(String dn, UserRequestAction<T> action) throws DirectoryException {
		String userId = parseUserId(dn);
		return applicationRequest((GraphServiceClient<Request> client) -> {
			return action.invoke(client, userId);
		});
	}

	/**
	 * Uses the application client to look up the user's principal name, then performs the action
	 * through a client signed in as that user with the given password. The pooled client stays
	 * borrowed until the nested call ends.
	 */
	private <T> T authenticatedUserDnRequest(String dn, String password, UserRequestAction<T> action) throws DirectoryException {
		return userRequest(dn, (GraphServiceClient<Request> client, String userId) -> {
			User user = client.users(userId).buildRequest().get();
			return authenticatedUserPrincipalRequest(user.userPrincipalName, password, user.id, action);
		});
	}

	/**
	 * Builds a new, unpooled client for each call. Building the credential and client sends no
	 * request; the user's credentials are exercised only when the action's first Graph request
	 * asks for a token, so a wrong password surfaces as an exception from that request.
	 */
	private <T> T authenticatedUserPrincipalRequest(String userPrincipalName, String password, String userId, UserRequestAction<T> action) throws DirectoryException {
		UsernamePasswordCredential usernameAndPassword = new UsernamePasswordCredentialBuilder()
				.clientId(clientId)
				.username(userPrincipalName)
				.password(password)
				.tenantId(tenantId)
				.build();

		TokenCredentialAuthProvider tokenCredentialAuthProvider = new TokenCredentialAuthProvider(
				scopes, usernameAndPassword);

		GraphServiceClient<Request> userAclient = GraphServiceClient
				.builder().authenticationProvider(tokenCredentialAuthProvider).buildClient();

		return action.invoke(userAclient, userId);
	}

	/**
	 * Picks the user or group branch with isUser. Users get the full select list plus the derived
	 * keys added by getuserAttributes; groups are read with Graph defaults.
	 */
	@Override
	public Map<String, Object> readAttributes(String dn) throws DirectoryException {
		try (PooledConnection<GraphServiceClient<Request>> pooled = getApplicationClient()) {
			GraphServiceClient<Request> client = pooled.connection();
			LdapName distinguishedName = new LdapName(dn);
			if(isUser(distinguishedName)) {
				String userId = getId(distinguishedName);
				User user = client.users(userId).buildRequest().select(allAzureADUserAttributes()).get();
				return getuserAttributes(user);
			} else {
				String groupId = getId(distinguishedName);
				Group group = client.groups(groupId).buildRequest().get();
				return AzureDirectoryEntry.getGroupAttributes(group);
			}
		} catch(NamingException | ConnectionException | ClientException e) {
			throw new DirectoryException(e);
		}
	}

	private Map<String, Object> getuserAttributes(User user) {
		Map<String, Object> attributes = AzureDirectoryEntry.getUserAttributes(user);

		attributes.put("x-userid", getUsername(user.userPrincipalName));
		attributes.put("x-principal", user.userPrincipalName);

		JsonElement extensionValue = user.additionalDataManager().get(schemaExtensionId);
		if(extensionValue != null && extensionValue.isJsonObject()) {
			JsonObject extensionAttributes = extensionValue.getAsJsonObject();
			JsonElement permValue = extensionAttributes.get(HW_TOKEN_ATTRIBUTE_PERM);
			JsonElement tempValue = extensionAttributes.get(HW_TOKEN_ATTRIBUTE_TEMP);
			if(permValue != null && !permValue.isJsonNull()) {
				attributes.put("x-hwtoken-perm", permValue.getAsString());
				attributes.put(getHWTokenAttribute(), permValue.getAsString());
			}

			if(tempValue != null && !tempValue.isJsonNull()) {
				attributes.put("x-hwtoken-temp", tempValue.getAsString());
				attributes.put(getHwTokenTempAttribute(), tempValue.getAsString());
			}
		}

		return attributes;
	}

	/**
	 * Text before the first '@', or the whole name when there is none: "a@b@c" gives "a".
	 */
	private String getUsername(String userPrincipalName) {
		int at = userPrincipalName.indexOf('@');
		if(at != -1) {
			return userPrincipalName.substring(0, at);
		} else {
			return userPrincipalName;
		}
	}

	/**
	 * Always returns every attribute readAttributes(dn) yields. On failure the error is added to
	 * msg and an empty map is returned instead of throwing.
	 */
	@Override
	public Map<String, Object> readAttributes(String dn, Set<String> attributes, Messages msg) {
		Map<String, Object> ret = Collections.EMPTY_MAP;
		try {
			ret = readAttributes(dn);
		} catch(DirectoryException e) {
			msg.addError(e.getMessage());
		}
		return ret;
	}

	/**
	 * Runs on this connector's own executor, which must already be set through setTaskExecutor.
	 */
	@Override
	public void checkPasswordAsync(String userDn, String password, CheckPasswordProcessor checkPasswordProcessor) {
		getTaskExecutor().execute(new AzureAdCheckPasswordTask(this, userDn, password, checkPasswordProcessor));
	}

	@Override
	public void uidAuth(String loginName, List<String> authAttributes, ManualAuthProcessor authProcessor) {
		// Runs the task on the calling thread, unlike uidAuthAsync.
		new AzureUIDAuthTask(this, loginName, authAttributes, authProcessor).run();
	}

	@Override
	public void uidAuthAsync(String loginName, List<String> lookupAttributes, ManualAuthProcessor authProcessor) {
		getTaskExecutor().execute(new AzureUIDAuthTask(this, loginName, lookupAttributes, authProcessor));
	}

	/**
	 * Uses the executor passed in by the caller rather than the connector's own.
	 */
	@Override
	public void manualAuthDnAsync(String userDn, String userPassword, ManualAuthProcessor authProcessor, LDAPTaskExecutor executor) {
		executor.execute(new AzureAdManualAuthTask(this, userDn, userPassword, authProcessor));
	}

	@Override
	public void manualAuthAsync(String userId, List<String> authAttributes, String userPassword, ManualAuthProcessor authProcessor, LDAPTaskExecutor executor) {
		executor.execute(new AzureAdManualAuthTask(this, userId, authAttributes, userPassword, authProcessor));
	}

	@Override
	public Set<String> getSamlServiceProviders() {
		return samlServiceProviders;
	}

	/**
	 * Signs in as the user with the old password and posts changePassword with both passwords. A
	 * Graph service error with code "Request_BadRequest" becomes a policy violation, any other
	 * service error or client error becomes invalid credentials, and anything else becomes other.
	 * GraphServiceException is caught before the broader ClientException.
	 */
	@Override
	public void setPassword(String dn, String oldPass, String newPass) throws PasswdException {
		try {
			authenticatedUserDnRequest(dn, oldPass, (GraphServiceClient<Request> client, String userId) -> {
				UserChangePasswordParameterSet params = new UserChangePasswordParameterSet();
				params.currentPassword = oldPass;
				params.newPassword = newPass;
				client.users(userId).changePassword(params).buildRequest().post();
				return true;
			});
		} catch(GraphServiceException e) {
			String code = e.getError().error.code;
			if("Request_BadRequest".equals(code)) {
				throw PasswdException.policyViolation(e);
			} else {
				throw PasswdException.invalidCredentials(e);
			}
		} catch(ClientException e) {
			throw PasswdException.invalidCredentials(e);
		} catch(Exception e) {
			throw PasswdException.other(e);
		}
	}

	@Override
	public void updateNetworkAddressAsync(String userFDN) {
	}

	@Override
	public boolean isHWTokenEnabled() {
		return enableHWToken;
	}

	/**
	 * Each set may hold at most one token, since the extension properties are single-valued. An
	 * empty set writes JSON null for that property, so the patch clears it. The patch body carries
	 * only the extension object.
	 */
	@Override
	public void updateHWTokens(ConnectorDn cdn, Set<String> permTokens, Set<String> tempTokens) throws DirectoryException, InvalidParamException {
		userRequest(cdn.getDn(), (GraphServiceClient<Request> client, String userId) -> {
			User usr = new User();

			if(permTokens.size() > 1 || tempTokens.size() > 1) {
				throw new DirectoryException("Azure AD doesn't allow multi-value attribute schema extensions! Only one token id is allowed.");
			}

			JsonObject extensionData = new JsonObject();

			if(permTokens.size() > 0) {
				extensionData.addProperty(HW_TOKEN_ATTRIBUTE_PERM, permTokens.iterator().next());
			} else {
				extensionData.addProperty(HW_TOKEN_ATTRIBUTE_PERM, (String)null);
			}

			if(tempTokens.size() > 0) {
				extensionData.addProperty(HW_TOKEN_ATTRIBUTE_TEMP, tempTokens.iterator().next());
			} else {
				extensionData.addProperty(HW_TOKEN_ATTRIBUTE_TEMP, (String)null);
			}

			usr.additionalDataManager().put(schemaExtensionId, extensionData);
			client.users(userId).buildRequest().patch(usr);

			return true;
		});
	}

	@Override
	public String getSearchBase() {
		return "";
	}

	/**
	 * A string containing '=' is treated as a DN, for example "group=Sales,id=9"; anything else,
	 * such as "Sales", is treated as a group display name.
	 */
	private boolean isObjectDN(String objectFDN) {
		return objectFDN.indexOf('=') != -1;
	}

	/**
	 * Adds members to users and returns how many groups were expanded. Display names are looked up
	 * and every match is expanded, user DNs are added directly and removed from notFound, and a DN
	 * that fails to parse is reported and skipped. A DirectoryException ends the whole loop,
	 * reports the error and returns 0, although the sets keep whatever was added before it.
	 */
	@Override
	public int resolveGroupMembers(List<String> groups, Set<String> users, Set<String> resolvedGroups, final Set<String> notFound, Messages res) {
		try {
			return applicationRequest((GraphServiceClient<Request> client) -> {
				int resolved = 0;
				for(String groupDn : groups) {
					if(!isObjectDN(groupDn)) {
						List<String> groupDNs = findGroups(client, groupDn);
						// A name with no matching group goes to notFound; several matching groups
						// are each expanded and counted.
						if(groupDNs.isEmpty()) {
							notFound.add(groupDn);
						}

						for(String dn : groupDNs) {
							doResolveGroupMembers(client, dn, users, resolvedGroups, notFound);
							if(resolvedGroups.contains(dn)) {
								resolved++;
							}
						}

						continue;
					}

					try {
						LdapName distinguishedName = new LdapName(groupDn);
						if(isUser(distinguishedName)) {
							users.add(groupDn);
							notFound.remove(groupDn);
						} else {
							doResolveGroupMembers(client, groupDn, users, resolvedGroups, notFound);
							if(resolvedGroups.contains(groupDn)) {
								resolved++;
							}
						}
					} catch(InvalidNameException e) {
						res.addError(Localized.msg("err.ymsend.ldap", getID(), "Failed to parse DN '" + groupDn + "' - " + e.getMessage()));
					}
				}

				return resolved;
			});
		} catch(DirectoryException e) {
			res.addError(Localized.msg("err.ymsend.ldap", getID(), e.getMessage()));
			return 0;
		}		
	}

	/**
	 * Reads all transitive user members, following pages, and marks the group resolved only after
	 * every page is read. A Graph "Request_ResourceNotFound" error puts the DN in notFound; other
	 * service errors are wrapped.
	 */
	private void doResolveGroupMembers(GraphServiceClient<Request> client, String groupDn, Set<String> users, Set<String> resolvedGroups, Set<String> notFound) throws DirectoryException {
		String groupId = parseGroupId(groupDn);
		try {
			readUsers(client.groups(groupId).transitiveMembersAsUser().buildRequest().get(), (User user) -> users.add(toUserDn(user)));
			resolvedGroups.add(groupDn);
		} catch(GraphServiceException e) {
			if(e.getServiceError().code.equals("Request_ResourceNotFound")) {
				notFound.add(groupDn);				
			} else {
				throw new DirectoryException(e);
			}
		}
	}

	/**
	 * Exact displayName match with single quotes doubled, so "Ann's" is sent as 'Ann''s'. The list
	 * may be empty or hold several groups.
	 */
	private List<String> findGroups(GraphServiceClient<Request> client, String groupDn) {
		List<String> groupDNs = new ArrayList<String>();
		GroupCollectionPage page = client.groups().buildRequest().filter("displayName eq '" + escapeFilterValue(groupDn) + "'").get();
		readGroups(page, (Group group) -> groupDNs.add(toGroupDn(group)));
		return groupDNs;
	}

	/**
	 * Treats the argument as a group: a user DN is rejected by parseGroupId. Returns the
	 * transitive user members as DNs, sorted by the TreeSet.
	 */
	@Override
	public Set<String> resolveGroupMembers(String userOrGroupDn, Set<String> resolvedGroups, Set<String> notFound) throws DirectoryException {
		return applicationRequest((GraphServiceClient<Request> client) -> {
			Set<String> users = new TreeSet<String>();
			String groupId = parseGroupId(userOrGroupDn);
			UserCollectionPage page = client.groups(groupId).transitiveMembersAsUser().buildRequest().get();
			readUsers(page, (User user) -> users.add(toUserDn(user)));
			return users;
		});
	}

	/**
	 * Lists every user and, unless onlyUsers, every group, following next-page links. baseDn only
	 * labels the result and does not narrow the query.
	 */
	@Override
	public LDAPQueryResults list(String baseDn, boolean onlyUsers, boolean multiConnector, Messages messages) {
		LDAPQueryResults ret = new LDAPQueryResults(baseDn);
		
		try (PooledConnection<GraphServiceClient<Request>> pooled = getApplicationClient()) {
			GraphServiceClient<Request> client = pooled.connection();

			UserCollectionPage page = client.users().buildRequest().get();
			readUsers(page, (User user) -> ret.add(new LDAPUser(getID(), toUserDn(user), user.displayName, user.surname)));

			if(!onlyUsers) {
				GroupCollectionPage page2 = client.groups().buildRequest().get();
				while(page2 != null) {
					List<Group> groups = page2.getCurrentPage();
					for(Group group : groups) {
						ret.add(new LDAPGroup(getID(), toGroupDn(group), group.displayName, group.displayName));
					}
					GroupCollectionRequestBuilder nextPage = page2.getNextPage();
					if(nextPage == null) {
						break;
					}
					page2 = nextPage.buildRequest().get();
				}
			}
		} catch(ConnectionException e) {
			String msg = getName() + ": Error listing '" + baseDn + "' - " + e.getMessage();
			log.debug(msg, e);
			messages.addError(msg);
		}

		return ret;
	}

	/**
	 * Calls the action for each user on the first page, then fetches the next page on demand and
	 * stops when Graph returns no next-page link.
	 */
	private void readUsers(UserCollectionPage firstPage, UserResultAction action) {
		UserCollectionPage page = firstPage;
		while(page != null) {
			List<User> users = page.getCurrentPage();
			for(User user : users) {
				action.invoke(user);
			}
			UserCollectionRequestBuilder nextPage = page.getNextPage();
			if(nextPage == null) {
				break;
			}
			page = nextPage.buildRequest().get();
		}
	}

	private void readGroups(GroupCollectionPage firstPage, GroupResultAction action) {
		GroupCollectionPage page = firstPage;
		while(page != null) {
			List<Group> groups = page.getCurrentPage();
			for(Group group : groups) {
				action.invoke(group);
			}
			GroupCollectionRequestBuilder nextPage = page.getNextPage();
			if(nextPage == null) {
				break;
			}
			page = nextPage.buildRequest().get();
		}
	}

	/**
	 * Generic form of the same paging loop, used for schema extensions. The cast to
	 * PageBuilderType is unchecked, so the caller's type arguments must match the page type.
	 */
	private <ResultType, PageType extends BaseCollectionPage<ResultType, ? extends BaseRequestBuilder<ResultType>>,
			PageBuilderType extends BaseCollectionRequestBuilder<ResultType,
			? extends BaseRequestBuilder<ResultType>,
			? extends BaseCollectionResponse<Group>,
			? extends BaseCollectionPage<ResultType, ? extends BaseRequestBuilder<ResultType>>,
			? extends BaseEntityCollectionRequest<ResultType, ?, ? extends BaseCollectionPage<ResultType, ? extends BaseRequestBuilder<ResultType>>>>>
	void readResponse(PageType firstPage, ResultAction<ResultType> action) {
		BaseCollectionPage<ResultType, ? extends BaseRequestBuilder<ResultType>> page = firstPage;
		while(page != null) {
			List<ResultType> groups = page.getCurrentPage();
			for(ResultType group : groups) {
				action.invoke(group);
			}
			PageBuilderType nextPage = (PageBuilderType)page.getNextPage();
			if(nextPage == null) {
				break;
			}
			page = nextPage.buildRequest().get();
		}
	}

	/**
	 * Lists every group. On failure the error is logged and reported, and the groups added before
	 * the failure are still returned.
	 */
	public LDAPQueryResults listGroups(String baseDn, Messages messages) {
		LDAPQueryResults ret = new LDAPQueryResults(baseDn);

		try {
			return applicationRequest((GraphServiceClient<Request> client) -> {
				GroupCollectionPage page2 = client.groups().buildRequest().get();
				while(page2 != null) {
					List<Group> groups = page2.getCurrentPage();
					for(Group group : groups) {
						ret.add(new LDAPGroup(getID(), toGroupDn(group), group.displayName, group.displayName));
					}
					GroupCollectionRequestBuilder nextPage = page2.getNextPage();
					if(nextPage == null) {
						break;
					}
					page2 = nextPage.buildRequest().get();
				}
				return ret;
			});
		} catch(DirectoryException e) {
			String msg = getName() + ": Error listing '" + baseDn + "' - " + e.getMessage();
			log.debug(msg, e);
			messages.addError(msg);
		}
		return ret;
	}

	/**
	 * Builds a Graph filter in one of three ways: a query wrapped in double quotes is sent as a
	 * raw filter without the quotes; with the manual auth method, equality tests on the user id
	 * attribute and, if enabled, the token attributes are joined with "or"; otherwise a startswith
	 * test on the user id attribute is built.
	 */
	@Override
	public LDAPQueryResults search(String baseDn, String rawQuery, boolean onlyUsers, boolean simple, Messages messages) {

		String query = rawQuery.trim();
		String searchFilter;
		LDAPQueryResults ret = new LDAPQueryResults(rawQuery);
		AuthMethod auth = getAuthMethod("Manual");
		boolean manualAuth = false;

		if(query.startsWith("\"") && query.endsWith("\"")) {
			searchFilter = query.substring(1, query.length() - 1);
		} else if(auth != null) {
			List<String> additionalAttributes = new ArrayList<String>();
			if(isHWTokenEnabled()) {
				// Borrowing a client runs configureKShieldSchema, which stores the extension id;
				// the client is returned at once, so the token attribute names below are built
				// from the stored id.
				if(schemaExtensionId == null) {
					try (PooledConnection<GraphServiceClient<Request>> pooled = getApplicationClient()) {
						log.debug("schema extension: " + schemaExtensionId);
					} catch(ConnectionException e) {
						log.debug(getName() + ": Error reading schema extension - " + e.getMessage(), e);
					}
				}
				additionalAttributes.add(getHWTokenAttribute());
				additionalAttributes.add(getHwTokenTempAttribute());
			}
			// With user id attribute "mail", query "jdoe" and tokens enabled for extension id X,
			// this gives "mail eq 'jdoe' or X/hwTokenAttributePerm eq 'jdoe' or
			// X/hwTokenAttributeTemp eq 'jdoe'".
			searchFilter = makeManualAuthFilter(query, additionalAttributes);
			manualAuth = true;
		} else {
			StringBuilder sb = new StringBuilder();
			appendStartsWithFilter(sb, getUserIdAttribute(), query);
			searchFilter = sb.toString();
		}

		try (PooledConnection<GraphServiceClient<Request>> pooled = getApplicationClient()) {
			GraphServiceClient<Request> client = pooled.connection();

			UserCollectionPage page = client.users().buildRequest().filter(searchFilter).get();
			readUsers(page, (User user) -> ret.add(new LDAPUser(getID(), toUserDn(user), user.displayName, user.surname)));
		} catch(ConnectionException e) {
			messages.addError(getName() + ": Error listing '" + getName() + "' - " + e.getMessage());
		}

		// Only for manual-auth filters in non-simple mode: one match is reported as success, none
		// as a warning, and several as an error, because a login must resolve to a single user.
		if(!simple && manualAuth) {
			if(ret.size() == 1) {
				messages.addSuccess(Localized.msg("m:ds.ldapviewer.success", searchFilter, getName()));
			} else if(ret.isEmpty()) {
				messages.addWarning(Localized.msg("m:ds.ldapviewer.notfound", searchFilter, getName()));
			} else {
				messages.addError(Localized.msg("m:ds.ldapviewer.notunique", searchFilter, getName()));
			}
		}

		return ret;
	}

	/**
	 * The user id attribute comes first, then each extra attribute with " or " before it; a null
	 * list yields a single comparison.
	 */
	private String makeManualAuthFilter(String query, List<String> authAttributes) {
		StringBuilder sb = new StringBuilder();
		appendAttributeFilter(sb, getUserIdAttribute(), query);
		if(authAttributes != null) {
			for(String attribute : authAttributes) {
				sb.append(" or ");
				appendAttributeFilter(sb, attribute, query);
			}
		}
		String searchFilter = sb.toString();
		return searchFilter;
	}

	@Override
	public LDAPTaskExecutor getTaskExecutor() {
		return taskExecutor;
	}

	public void setTaskExecutor(LDAPTaskExecutor executor) {
		taskExecutor = executor;
	}

	@Override
	public UserGroupSource createUserGroupSource(ConfigSection cs) {
		return new AzureAdUserGroupSource(this);
	}

	public String getGUIDAttribute() {
		return guidAttribute;
	}

	@Override
	public boolean canAuthenticate(String userDn) {
		return true;
	}

	@Override
	public List<AuthMethod> getAuthMethods() {
		ArrayList<AuthMethod> ret = new ArrayList<AuthMethod>();
		ret.add(authMethod);
		return ret;
	}

	/**
	 * Only the first page of results is examined. Exactly one match returns that user, several
	 * throw AuthFailedException after the DNs are logged, and none returns null.
	 * ConnectionException from the borrow propagates to the caller.
	 */
	public User findUser(String userId, List<String> authAttributes) throws ConnectionException, AuthFailedException {
		try (PooledConnection<GraphServiceClient<Request>> pooled = getApplicationClient()) {
			String azureAdFilter = makeManualAuthFilter(userId, authAttributes);
			UserCollectionPage page = pooled.connection().users().buildRequest().filter(azureAdFilter).get();
			List<User> users = page.getCurrentPage();
			if(users.size() == 1) {
				User user = users.get(0);
				String userDn = toUserDn(user);
				if(log.isDebugEnabled()) {
					log.debug("found user: " + userDn);
				}
				return user;
			} else if(!users.isEmpty()) {
				List<String> nonUnique = new ArrayList<String>();
				for(User user : users) {
					nonUnique.add(toUserDn(user));
				}
				String found = AuthUtils.buildDNList(nonUnique, " & ");

				log.error("duplicate User ID attribute value found: " + found);
				throw new AuthFailedException("User ID '" + userId + "' is not unique.");
			} else {
				if(log.isDebugEnabled()) {
					log.debug("user '" + userId + "' not found");
				}
				return null;
			}
		}
	}

	private void appendAttributeFilter(StringBuilder sb, String attribute, String userId) {
		sb.append(attribute);
		sb.append(" eq ");
		if("userPrincipalName".equals(attribute)) {
			sb.append("'"+escapeFilterValue(userId+"@"+azureAdDomain)+"'");
		} else {
			sb.append("'"+escapeFilterValue(userId)+"'");
		}
	}

	/**
	 * Query "jo" on "mail" gives startswith(mail,'jo').
	 */
	private void appendStartsWithFilter(StringBuilder sb, String attribute, String userId) {
		sb.append("startswith(");
		sb.append(attribute);
		sb.append(",'"+escapeFilterValue(userId)+"'");
		sb.append(")");
	}

	/**
	 * Doubles single quotes as OData string literals require: "O'Neil" becomes "O''Neil".
	 */
	private String escapeFilterValue(String value) {
		String ret = value.replaceAll("'", "''");
		return ret;
	}

	/**
	 * Signs in with the principal name and password and reads the user's own record, with the full
	 * select list, through that session. Any Graph or directory failure, including wrong
	 * credentials, becomes the same generic AuthFailedException.
	 */
	public Map<String, Object> authenticate(String userPrincipalName, String userId, String password) throws AuthFailedException {
		try {
			return authenticatedUserPrincipalRequest(userPrincipalName, password, userId, (GraphServiceClient<Request> client, String uid) -> {
				User user = client.users().byId(userId).buildRequest().select(allAzureADUserAttributes()).get();
				Map<String, Object> attributes = getuserAttributes(user);
				return attributes;
			});
		} catch(DirectoryException | ClientException e) {
			throw new AuthFailedException("Invalid username or password.", e);
		}
	}

	@Override
	public Set<String> getOIDCClients() {
		return oidcClients;
	}

}
