/*
 * Connects to a configured LDAP directory with ordered failover and optional load balancing, and
 * remembers which servers were last unreachable. Every operation runs through withConnection: a
 * manager connection is opened, used and released, and nothing is kept between calls. The
 * connector reads and writes user entries (attributes, passwords, HW token values), hands
 * authentication and password checks to the task executor, resolves group membership through its
 * group resolver, and lists and searches entries for the LDAP viewer. Collaborators such as the
 * task executor, authenticator and attribute aliases are injected through setters after
 * construction and must be set before the methods that use them. accessLock and accessUnlock let
 * callers serialize work on a key across threads.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPExtendedResponse;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPReferralException;

import cz.drabevex.apacheds.LDAPObject;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPSchemaCache;
import cz.drabevex.libs.ldap.LDAPUtils;
import cz.drabevex.libs.ldap.LDAPValueSyntax;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.ex.PasswdException;
import cz.drabevex.sso.services.AbstractDirectoryConnector;
import cz.drabevex.sso.services.AttributeAlias;
import cz.drabevex.sso.services.AuthMethod;
import cz.drabevex.sso.services.CheckPasswordProcessor;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.DerefAliases;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LDAPQueryResults;
import cz.drabevex.sso.services.LDAPServerType;
import cz.drabevex.sso.services.LDAPTaskExecutor;
import cz.drabevex.sso.services.ManualAuthProcessor;
import cz.drabevex.sso.services.NetworkAddressUpdateService;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.UserAccountControl;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.auth.AuthFailedException;
import cz.drabevex.sso.services.auth.UserAuthenticator;
import cz.drabevex.sso.services.auth.impl.AbstractLDAPAuthMethod;
import cz.drabevex.sso.services.auth.impl.EDIRUtils;
import cz.drabevex.sso.services.auth.impl.ManualAuthMethod;
import cz.drabevex.sso.services.auth.impl.ManualAuthTask;
import cz.drabevex.sso.services.auth.impl.UIDAuthTask;
import cz.drabevex.sso.services.dynamicgroups.ConnectorUserGroupSource;
import cz.drabevex.sso.services.dynamicgroups.UserGroupSource;
import cz.drabevex.sso.services.impl.comm.CheckPasswordTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directory connector of one configured "ldap" instance. Every operation opens its own
 * connection, bound as the manager, and closes it on release (PooledLDAPConnector keeps them).
 */
public class SimpleLDAPConnector extends AbstractDirectoryConnector implements LDAPConnector {

	private static final Logger log = LoggerFactory.getLogger(SimpleLDAPConnector.class);

	/**
	 * Matches either group object class; readGroups combines it with a member test on the user's
	 * DN.
	 */
	private static final String GROUP_FILTER = "(|(objectClass=group)(objectClass=groupOfNames))";
	/**
	 * Attributes fetched for viewer entries; query appends the user ID attribute as an extra last
	 * element.
	 */
	private static final String[] LIST_ATTRIBUTES = { "objectClass", "cn", "sn", "ou", "o", "dc", "fullName", "displayName" };

	private final String id;
	private final String name;
	private final boolean enabled;
	private final LDAPServerType type;
	private final List<ServerAddress> servers;
	/**
	 * Servers whose last connection attempt failed; they are tried after the others and retested
	 * by testOfflineServers.
	 */
	private final Set<ServerAddress> offlineServers = ConcurrentHashMap.newKeySet();
	/**
	 * Incremented once per load-balanced getConnection, so successive calls start at successive
	 * servers; floorMod keeps the offset in range even after the int wraps to negative.
	 */
	private final AtomicInteger nextServer = new AtomicInteger();
	protected final String user;
	protected final String password;
	private final String searchBase;
	private final boolean searchSubtree;
	private final String userIdAttribute;
	private final String guidAttribute;
	private final DerefAliases derefAliases;
	private final int searchPageSize;
	private final boolean validateAcls;
	private final boolean readUniversalPassword;
	private final boolean hwTokenEnabled;
	private final String hwTokenAttribute;
	private final String hwTokenTempAttribute;
	private final String hwTokenAuxiliaryClassName;
	private final List<String> include;
	private final List<String> exclude;
	/**
	 * The cache is shared by all threads that use this connector, and every access in this class
	 * holds its monitor.
	 */
	private final LDAPSchemaCache schema = new LDAPSchemaCacheImpl();
	/**
	 * Resolves groups through this connector alone, passed as a single-element array.
	 */
	private final LDAPGroupMemberResolverImpl groupResolver;
	private final List<AbstractLDAPAuthMethod> authMethods = new ArrayList<>();
	/**
	 * Keys currently held through accessLock; the set is also the monitor that waiting threads
	 * block on.
	 */
	private final Set<String> lockedKeys = new HashSet<>();

	/**
	 * Default names used until the matching setter is called.
	 */
	private String auxiliaryClassName = "tdpSSOUser";
	private String tokenAttribute = "tdpSSOToken";
	private String networkAddressAttribute = "tdpSSONetworkAddress";
	private boolean loadBalancing;
	private boolean readGroupMembership;
	private Set<String> optionalAPIAttributes;
	private List<String> manualLoginAttributes;
	private List<AttributeAlias> attributeAliases;
	/**
	 * Never null: the setter replaces null with an empty set.
	 */
	private Set<String> samlServiceProviders = new TreeSet<>();
	private Set<String> oidcClients = new TreeSet<>();
	private NetworkAddressUpdateService networkAddressUpdateService;
	private LDAPTaskExecutor taskExecutor;
	private UserAuthenticator authenticator;

	/**
	 * A search base of "root" or "[root]" (the configured default) means the root of the tree.
	 */
	public SimpleLDAPConnector(ConfigSection cs, LDAPServerType type, List<ServerAddress> servers, String user, String password, String searchBase,
			boolean searchSubtree) {
		this.id = cs.getInstanceID();
		String displayName = cs.get("displayName");
		this.name = StringUtils.isBlank(displayName) ? id : displayName;
		this.enabled = cs.getBoolean("enabled");
		this.type = type;
		this.servers = servers;
		this.user = user;
		this.password = password;
		// Null, "root" or "[root]" (any case) become the empty DN, which toFullDn and the searches
		// treat as the root of the tree.
		boolean root = searchBase == null || "root".equalsIgnoreCase(searchBase) || "[root]".equalsIgnoreCase(searchBase);
		this.searchBase = root ? "" : searchBase;
		this.searchSubtree = searchSubtree;
		this.userIdAttribute = cs.get("userIdAttribute");
		this.guidAttribute = cs.get("guidAttribute");
		this.derefAliases = DerefAliases.valueOf(cs.get("derefAliases"));
		this.searchPageSize = cs.getInt("searchPageSize");
		this.validateAcls = cs.getBoolean("validateAcls");
		this.readUniversalPassword = cs.getBoolean("readUniversalPassword");
		this.hwTokenEnabled = cs.getBoolean("enableHWTokenMethod");
		this.hwTokenAttribute = cs.get("hwTokenIDAttribute");
		this.hwTokenTempAttribute = cs.get("hwTokenTempIDAttribute");
		this.hwTokenAuxiliaryClassName = cs.get("hwTokenAuxiliaryClassName");
		// Lowercased and trimmed so canAuthenticate can compare against a lowercased DN; an absent
		// list becomes empty, meaning no restriction.
		this.include = toLowercase(cs.getValues("include"));
		this.exclude = toLowercase(cs.getValues("exclude"));
		this.groupResolver = new LDAPGroupMemberResolverImpl(new LDAPConnector[] { this });
	}

	private static List<String> toLowercase(List<String> values) {
		// Returns a new list, even for null input, so include and exclude are never null.
		List<String> ret = new ArrayList<>();
		if (values != null) {
			for (String v : values) {
				ret.add(v.trim().toLowerCase());
			}
		}
		return ret;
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
		return "LDAP";
	}

	@Override
	public LDAPServerType getType() {
		return type;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	// --- connections

	@Override
	public LDAPConnection getConnection() throws LDAPException {
		// The manager account, with failover to the other servers.
		return getConnection(user, password, true);
	}

	/**
	 * Tries the servers in configured order (rotated for load balancing), offline ones last. A
	 * server that cannot be reached is marked offline; without failover only the first server is
	 * tried. Any other error, such as a failed bind, is thrown at once.
	 */
	@Override
	public LDAPConnection getConnection(String bindDN, String password, boolean failover) throws LDAPException {
		// Works on a copy, so rotating and sorting never change the configured order in servers.
		List<ServerAddress> ordered = new ArrayList<>(servers);
		if (loadBalancing && !ordered.isEmpty()) {
			// With three servers A, B, C and a counter value of 4, floorMod(4, 3) = 1 and rotating
			// by -1 gives B, C, A.
			Collections.rotate(ordered, -Math.floorMod(nextServer.getAndIncrement(), ordered.size()));
		}
		// The sort is stable and false sorts before true, so servers still online keep the rotated
		// order and the offline ones follow in that order; for B, C, A with B offline, the result
		// is C, A, B.
		ordered.sort(Comparator.comparing(offlineServers::contains));
		// Thrown as is when no server is configured and the loop never runs.
		LDAPException last = new LDAPException("No LDAP server configured", LDAPException.CONNECT_ERROR, null);
		for (ServerAddress server : ordered) {
			try {
				return connect(server, bindDN, password);
			} catch (LDAPException e) {
				// Only an unreachable server leads to the next one; a refused bind or any other
				// LDAP error ends the attempt at once.
				if (!isServerDown(e)) {
					throw e;
				}
				last = e;
				if (!failover) {
					// Without failover the loop stops after the first unreachable server and its
					// error is thrown.
					break;
				}
			}
		}
		throw last;
	}

	private LDAPConnection connect(ServerAddress server, String bindDN, String password) throws LDAPException {
		try {
			LDAPConnection conn = LDAP.connect(server.getHost(), server.getPort(), server.isSsl(), bindDN, password);
			// remove returns true only when the server was marked offline, so the recovery is
			// logged once.
			if (offlineServers.remove(server)) {
				log.info("connector '" + id + "': LDAP server " + server + " is online again");
			}
			return conn;
		} catch (LDAPException e) {
			// add returns true only on the first failure, so the warning is logged once until the
			// server comes back.
			if (isServerDown(e) && offlineServers.add(server)) {
				log.warn("connector '" + id + "': LDAP server " + server + " is unreachable - " + LDAP.errorMessage(e));
			}
			throw e;
		}
	}

	private static boolean isServerDown(LDAPException e) {
		// Only these two result codes count as the server being unreachable.
		return e.getResultCode() == LDAPException.CONNECT_ERROR || e.getResultCode() == LDAPException.SERVER_DOWN;
	}

	@Override
	public void releaseConnection(LDAPConnection conn) {
		LDAPUtils.disconnect(conn);
	}

	/**
	 * Unlike Consumer, this lets the lambdas passed to withConnection throw LDAPException.
	 */
	private interface ConnectionWork {
		void run(LDAPConnection conn) throws LDAPException;
	}

	/**
	 * Runs the work on a manager connection, released afterwards.
	 */
	private void withConnection(ConnectionWork work) throws LDAPException {
		// Opened before the try, so a failed connect leaves nothing to release.
		LDAPConnection conn = getConnection();
		try {
			work.run(conn);
		} finally {
			releaseConnection(conn);
		}
	}

	/**
	 * Nothing to stop, since no connection outlives its operation.
	 */
	@Override
	public void stop() {
	}

	@Override
	public void testOfflineServers(Messages messages) {
		for (ServerAddress server : servers) {
			if (offlineServers.contains(server)) {
				try {
					// A successful connect takes the server off the offline set and logs it; the
					// test connection is closed at once.
					LDAPUtils.disconnect(connect(server, user, password));
				} catch (LDAPException e) {
					String msg = "Connector '" + id + "': LDAP server " + server + " is still unreachable - " + LDAP.errorMessage(e);
					log.error(msg);
					messages.addError("connector/" + id, msg);
				}
			}
		}
	}

	/**
	 * Connects to every server as the manager, then lets the enabled auth methods check the
	 * directory through the first connection that worked.
	 */
	@Override
	public void diagnose(Messages msg) {
		LDAPConnection tested = null;
		for (ServerAddress server : servers) {
			try {
				LDAPConnection conn = connect(server, user, password);
				// The first connection that works is kept for the auth method checks; every later
				// one only proves the server is reachable.
				if (tested == null) {
					tested = conn;
				} else {
					LDAPUtils.disconnect(conn);
				}
			} catch (LDAPException e) {
				// Each failing server is reported separately, so one down server does not hide the
				// state of the others.
				msg.addError("connector/" + id, "LDAP error '" + LDAP.errorMessage(e) + "' connecting server " + server + " of connector '" + id
						+ "'! Check LDAP settings and manager user credentials.");
			}
		}
		if (tested != null) {
			try {
				for (AbstractLDAPAuthMethod method : authMethods) {
					if (method.isEnabled()) {
						method.diagnose(tested, msg);
					}
				}
			} finally {
				// Closed in finally, so an auth method's diagnose that throws does not leave the
				// connection open.
				LDAPUtils.disconnect(tested);
			}
		}
	}

	/**
	 * Waits while another thread holds the key; an interrupt is kept for after the wait.
	 */
	@Override
	public void accessLock(String key) {
		boolean interrupted = false;
		synchronized (lockedKeys) {
			// add fails while another holder has the key; wait gives up the monitor until some
			// accessUnlock calls notifyAll. The lock is not reentrant, so a second accessLock of a
			// held key waits even in the thread that holds it.
			while (!lockedKeys.add(key)) {
				try {
					lockedKeys.wait();
				} catch (InterruptedException e) {
					// An interrupt does not abandon the lock: the loop keeps waiting until the key
					// is acquired, and the flag is set again after the monitor is left.
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void accessUnlock(String key) {
		synchronized (lockedKeys) {
			lockedKeys.remove(key);
			// notifyAll, since waiters may wait for different keys; each one checks its own key
			// again in its loop.
			lockedKeys.notifyAll();
		}
	}

	// --- authentication

	@Override
	public void addAuthMethod(AbstractLDAPAuthMethod method) {
		authMethods.add(method);
	}

	@Override
	public List<AuthMethod> getAuthMethods() {
		// A copy, so callers cannot change the registered methods.
		return new ArrayList<AuthMethod>(authMethods);
	}

	/**
	 * The method registered under the name, e.g. "Manual".
	 */
	@Override
	public AuthMethod getAuthMethod(String name) {
		for (AuthMethod method : authMethods) {
			// Exact, case-sensitive comparison; the first method registered under the name wins.
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * The first registered method that takes the auth id, enabled or not (the method itself
	 * refuses when disabled).
	 */
	@Override
	public AuthMethod findAuthMethod(String authId) {
		for (AuthMethod method : authMethods) {
			if (method.match(authId)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Allowed when the DN lies in (or is) one of the included FDNs, or none is configured, and in
	 * none of the excluded ones. Compared ignoring case.
	 */
	@Override
	public boolean canAuthenticate(String dn) {
		// The DN is lowercased once; include and exclude were lowercased at construction.
		String ldn = dn.toLowerCase();
		// A non-empty include list requires the DN to lie under at least one of its entries.
		if (!include.isEmpty() && include.stream().noneMatch(base -> isWithin(ldn, base))) {
			return false;
		}
		return exclude.stream().noneMatch(base -> isWithin(ldn, base));
	}

	private static boolean isWithin(String dn, String base) {
		// The comma keeps base "o=corp" from matching "cn=a,o=bigcorp", while "cn=a,o=corp"
		// matches.
		return dn.equals(base) || dn.endsWith("," + base);
	}

	@Override
	protected void manualAuthDnAsync(String userDN, String password, ManualAuthProcessor authProcessor, LDAPTaskExecutor tex) {
		// The task runs on the executor passed in and needs the authenticator to be set.
		tex.execute(new ManualAuthTask(this, userDN, password, authenticator, authProcessor));
	}

	@Override
	protected void manualAuthAsync(String userId, List<String> attributes, String password, ManualAuthProcessor authProcessor, LDAPTaskExecutor tex) {
		tex.execute(new ManualAuthTask(this, userId, attributes, password, authenticator, authProcessor));
	}

	@Override
	public void uidAuth(String userId, List<String> attributes, ManualAuthProcessor processor) {
		// Runs on the calling thread, unlike uidAuthAsync.
		new UIDAuthTask(this, userId, attributes, processor).run();
	}

	@Override
	public void uidAuthAsync(String userId, List<String> attributes, ManualAuthProcessor processor) {
		// Uses the connector's own executor, which must be set through setTaskExecutor first.
		taskExecutor.execute(new UIDAuthTask(this, userId, attributes, processor));
	}

	@Override
	public void checkPasswordAsync(String userDn, String password, CheckPasswordProcessor processor) {
		taskExecutor.execute(new CheckPasswordTask(this, userDn, password, processor));
	}

	/**
	 * The old password is checked by the authenticator before the change is written.
	 */
	@Override
	public void setPassword(String userDn, String oldPassword, String newPassword) throws PasswdException {
		LDAPConnection conn = null;
		try {
			// A manager connection reads the user's entry, then the authenticator checks the old
			// password before anything is written.
			conn = getConnection();
			LDAPEntry entry = conn.read(userDn);
			authenticator.authenticate(conn, entry, oldPassword);
			setUserPassword(conn, userDn, newPassword, oldPassword);
		} catch (AuthFailedException e) {
			// A rejected old password is reported as invalid credentials, like the LDAP result
			// code below.
			throw PasswdException.invalidCredentials(e);
		} catch (LDAPException e) {
			// The directory result code decides the error kind: invalid credentials, a password
			// policy violation for a constraint or unwilling result, or anything else.
			switch (e.getResultCode()) {
			case LDAPException.INVALID_CREDENTIALS:
				throw PasswdException.invalidCredentials(e);
			case LDAPException.CONSTRAINT_VIOLATION:
			case LDAPException.UNWILLING_TO_PERFORM:
				throw PasswdException.policyViolation(e);
			default:
				throw PasswdException.other(e);
			}
		} finally {
			// Null when getConnection failed, so there is nothing to release.
			if (conn != null) {
				releaseConnection(conn);
			}
		}
	}

	/**
	 * Active Directory takes the quoted UTF-16LE unicodePwd, eDirectory the old and new
	 * userPassword values; other servers get userPassword replaced.
	 */
	@Override
	public void setUserPassword(LDAPConnection connection, String userDn, String newPassword, String oldPassword) throws LDAPException {
		LDAPModification[] mods;
		if (LDAPServerType.AD == type) {
			// Deleting the old value and adding the new one in one modify makes the server check
			// the old password. For example, "abc" becomes the 5 characters "\"abc\"", which is 10
			// bytes in UTF-16LE.
			mods = new LDAPModification[] { LDAP.deleteAttr("unicodePwd", adPassword(oldPassword)), LDAP.addAttr("unicodePwd", adPassword(newPassword)) };
		} else if (LDAPServerType.EDIR == type) {
			// eDirectory gets the same delete-and-add pair with plain string values.
			mods = new LDAPModification[] { LDAP.deleteAttr("userPassword", oldPassword), LDAP.addAttr("userPassword", newPassword) };
		} else {
			// Other servers get a plain replace, which does not need the old password.
			mods = new LDAPModification[] { new LDAPModification(LDAPModification.REPLACE, new LDAPAttribute("userPassword", newPassword)) };
		}
		connection.modify(userDn, mods);
	}

	private static byte[] adPassword(String password) {
		return ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * Active Directory marks a disabled account in userAccountControl, eDirectory in
	 * loginDisabled; other servers are not asked.
	 */
	public boolean isUserLoginDisabled(LDAPEntry entry) {
		if (LDAPServerType.AD == type) {
			String uac = LDAP.getOptional(entry, UserAccountControl.ATTRIBUTE_NAME);
			// A missing attribute means enabled; a non-numeric value makes parseInt throw
			// NumberFormatException.
			return uac != null && (Integer.parseInt(uac) & UserAccountControl.ACCOUNTDISABLE) != 0;
		} else if (LDAPServerType.EDIR == type) {
			// Matches "TRUE" in any case; a missing attribute means enabled.
			return "TRUE".equalsIgnoreCase(LDAP.getOptional(entry, "loginDisabled"));
		}
		return false;
	}

	// --- attributes

	/**
	 * All user attributes of the entry (a String, or String[] for several values), its GUID as
	 * x-guid, the HW token aliases, x-memberof when group membership is wanted, the eDirectory
	 * universal password when configured, and the configured attribute aliases.
	 */
	@Override
	public Map<String, Object> readAttributes(String dn) throws DirectoryException {
		// Case-insensitive keys, so a later put of a name that differs only in case replaces the
		// earlier entry.
		Map<String, Object> ret = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		try {
			withConnection(conn -> {
				// the GUID attribute may be operational, which "*" leaves out
				LDAPEntry entry = conn.read(dn, new String[] { "*", guidAttribute });
				for (Object o : entry.getAttributeSet()) {
					LDAPAttribute attr = (LDAPAttribute) o;
					// One value is stored as a String, several as a String[].
					ret.put(attr.getName(), toValue(attr.getStringValueArray()));
				}
				// The GUID is read through LDAPDirectoryEntry from the entry just fetched, using
				// this same connection.
				String guid = new LDAPDirectoryEntry(entry, conn, this).getGuid();
				if (guid != null) {
					ret.put(ATTR_GUID, guid);
				}
				putHWTokenAliases(entry, ret);
				// Groups are read when membership reading is enabled, or when the API's optional
				// attributes ask for x-memberof.
				if (readGroupMembership || (optionalAPIAttributes != null && optionalAPIAttributes.contains(UserInfo.X_MEMBEROF_ATTRIBUTE))) {
					List<String> groups = readGroups(conn, dn);
					// Always stored as an array, even for a single group or none.
					ret.put(UserInfo.X_MEMBEROF_ATTRIBUTE, groups.toArray(new String[groups.size()]));
				}
				// The universal password is read only from eDirectory and only when configured; a
				// null result leaves the key out.
				if (LDAPServerType.EDIR == type && readUniversalPassword) {
					String universalPassword = readUniversalPassword(conn, dn);
					if (universalPassword != null) {
						ret.put(UserInfo.X_UNIVERSALPASSWORD_ATTRIBUTE, universalPassword);
					}
				}
				// Aliases come last, so they can map values put above, such as x-guid.
				mapAliases(conn, entry, ret);
			});
		} catch (LDAPException e) {
			throw new DirectoryException(LDAP.errorMessage(e), e);
		}
		return ret;
	}

	/**
	 * For the LDAP viewer and the token manager: the entry at the DN relative to the search base,
	 * every value rendered by its schema syntax, plus the HW token aliases; limited to the given
	 * names unless null. Errors go to messages and leave the map empty.
	 */
	@Override
	public Map<String, Object> readAttributes(String rdn, Set<String> attributes, Messages messages) {
		Map<String, Object> ret = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// The DN is resolved against the search base; the empty relative DN is the search base
		// itself.
		String dn = toFullDn(rdn);
		try {
			withConnection(conn -> {
				LDAPEntry entry = conn.read(dn);
				for (Object o : entry.getAttributeSet()) {
					LDAPAttribute attr = (LDAPAttribute) o;
					// Values are read as bytes and rendered through the schema syntax, so binary
					// attributes still become strings.
					LDAPValueSyntax syntax = syntax(conn, attr.getBaseName());
					byte[][] values = attr.getByteValueArray();
					String[] rendered = new String[values.length];
					for (int i = 0; i < values.length; i++) {
						rendered[i] = syntax.toString(values[i]);
					}
					ret.put(attr.getName(), toValue(rendered));
				}
				putHWTokenAliases(entry, ret);
				if (attributes != null) {
					// Keeps only the keys that the given set contains, as that set's own contains
					// method decides, case-sensitively or not.
					ret.keySet().retainAll(attributes);
				}
			});
		} catch (LDAPException e) {
			messages.addError(getName() + ": Error reading '" + dn + "' - " + LDAP.errorMessage(e));
		}
		return ret;
	}

	private static Object toValue(String[] values) {
		// ["a"] gives "a", ["a", "b"] stays an array, and an empty array stays an empty array.
		return values.length == 1 ? values[0] : values;
	}

	private void putHWTokenAliases(LDAPEntry entry, Map<String, Object> values) {
		putAlias(entry, hwTokenAttribute, X_HWTOKEN_PERM_ALIAS, values);
		putAlias(entry, hwTokenTempAttribute, X_HWTOKEN_TEMP_ALIAS, values);
	}

	private static void putAlias(LDAPEntry entry, String attribute, String alias, Map<String, Object> values) {
		// A blank attribute name means the token attribute is not configured and is skipped.
		if (StringUtils.isNotBlank(attribute)) {
			LDAPAttribute attr = entry.getAttribute(attribute);
			if (attr != null) {
				values.put(alias, toValue(attr.getStringValueArray()));
			}
		}
	}

	/**
	 * An alias of an LDAP attribute known to the schema is mapped by its syntax; any other (such
	 * as x-guid) from the value already in the map.
	 */
	private void mapAliases(LDAPConnection conn, LDAPEntry entry, Map<String, Object> values) throws LDAPException {
		if (attributeAliases != null) {
			for (AttributeAlias alias : attributeAliases) {
				LDAPAttribute attr = entry.getAttribute(alias.getAttribute());
				LDAPAttributeSchema attrSchema = null;
				if (attr != null) {
					synchronized (schema) {
						// The schema is looked up only when the entry has the attribute, and under
						// the cache lock.
						attrSchema = schema.getSchema(conn, alias.getAttribute());
					}
				}
				// A null schema, either because the entry lacks the attribute or because the
				// schema does not know it, falls back to the value already in the map.
				if (attrSchema != null) {
					alias.map(attr, attrSchema, syntax(conn, alias.getAttribute()), values);
				} else {
					alias.map(values.get(alias.getAttribute()), values);
				}
			}
		}
	}

	/**
	 * The schema cache is not thread-safe, so its users take turns.
	 */
	private LDAPValueSyntax syntax(LDAPConnection conn, String attribute) {
		synchronized (schema) {
			return schema.getSyntax(conn, attribute);
		}
	}

	/**
	 * DNs of the groups (group or groupOfNames) under the search base that list the DN as a
	 * member.
	 */
	private List<String> readGroups(LDAPConnection conn, String dn) throws LDAPException {
		StringBuilder filter = new StringBuilder(200);
		filter.append("(&").append(GROUP_FILTER).append("(member=");
		// The DN goes through escapeSearchFilterValue, so characters in it cannot change the
		// structure of the filter.
		LDAP.escapeSearchFilterValue(dn, filter);
		filter.append("))");
		List<String> groups = new ArrayList<>();
		// NO_ATTRS: only the group DNs are needed, so no attribute values are fetched.
		forEachEntry(conn, searchBase, getSearchScope(), filter.toString(), new String[] { LDAPConnection.NO_ATTRS }, entry -> groups.add(entry.getDN()));
		return groups;
	}

	/**
	 * The eDirectory (NMAS) password of the user; null when the server does not give it.
	 */
	private String readUniversalPassword(LDAPConnection conn, String dn) {
		try {
			LDAPExtendedResponse response = conn.extendedOperation(new GetPasswordRequest(dn, dn));
			byte[] value = response.getValue();
			if (value != null) {
				// SEQUENCE { version INTEGER, error INTEGER, password }
				ASN1Sequence seq = ASN1Sequence.getInstance(value);
				// Index 1 holds the error code, where zero means success, and a third element must
				// be present to hold the password.
				if (seq.size() > 2 && ASN1Integer.getInstance(seq.getObjectAt(1)).getValue().signum() == 0) {
					ASN1Encodable pwd = seq.getObjectAt(2);
					// The password may come as an ASN.1 string type or as an octet string, which
					// is decoded as UTF-8.
					return pwd instanceof ASN1String ? ((ASN1String) pwd).getString()
							: new String(ASN1OctetString.getInstance(pwd).getOctets(), StandardCharsets.UTF_8);
				}
			}
		} catch (LDAPException | IllegalArgumentException e) {
			log.debug("connector '" + id + "': universal password of " + dn + " not read - " + e.getMessage());
		}
		return null;
	}

	@Override
	public void ensureUserSchemaExtension(LDAPConnection conn, LDAPEntry entry) {
		EDIRUtils.ensureUserSchemaExtension(conn, entry, auxiliaryClassName);
	}

	/**
	 * Replaces the values of the permanent (and temporary, when configured) token attribute; an
	 * empty set removes them. The HW token auxiliary class is added to the user first when
	 * missing.
	 */
	@Override
	public void updateHWTokens(ConnectorDn dn, Set<String> permTokens, Set<String> tempTokens) throws DirectoryException, InvalidParamException {
		try {
			withConnection(conn -> {
				List<LDAPModification> mods = new ArrayList<>(3);
				// A missing auxiliary class is added in the same modify batch, ahead of the token
				// attributes, so the schema allows them.
				if (StringUtils.isNotBlank(hwTokenAuxiliaryClassName)) {
					LDAPEntry entry = conn.read(dn.getDn(), new String[] { "objectClass" });
					if (!LDAP.hasValue(entry, "objectClass", hwTokenAuxiliaryClassName)) {
						mods.add(LDAP.addAttr("objectClass", hwTokenAuxiliaryClassName));
					}
				}
				// REPLACE with an empty array removes every value of the attribute.
				mods.add(new LDAPModification(LDAPModification.REPLACE, new LDAPAttribute(hwTokenAttribute, permTokens.toArray(new String[0]))));
				// tempTokens is only used when a temporary token attribute is configured.
				if (StringUtils.isNotBlank(hwTokenTempAttribute)) {
					mods.add(new LDAPModification(LDAPModification.REPLACE, new LDAPAttribute(hwTokenTempAttribute, tempTokens.toArray(new String[0]))));
				}
				conn.modify(dn.getDn(), LDAP.modifyBatch(mods));
			});
		} catch (LDAPException e) {
			throw new DirectoryException(LDAP.errorMessage(e), e);
		}
	}

	@Override
	public void updateNetworkAddressAsync(String userDn) {
		// Without a configured update service the call does nothing.
		if (networkAddressUpdateService != null) {
			taskExecutor.execute(new LDAPNetworkAddressUpdateTask(networkAddressUpdateService, userDn));
		}
	}

	// --- groups

	/**
	 * Resolves through LDAPGroupMemberResolverImpl into the shared sets without clearing them.
	 * Returns 1 when this connector resolved the groups, 0 when it failed (reported in res).
	 */
	@Override
	public int resolveGroupMembers(List<String> groups, Set<String> users, Set<String> resolvedGroups, Set<String> notFound, Messages res) {
		// Local sets, so a failed resolution leaves nothing partial in the caller's sets.
		Set<String> resolved = new TreeSet<>();
		Set<String> missing = new TreeSet<>();
		try {
			groupResolver.resolveGroupMembers(groups, users, resolved, missing, res);
		} catch (ServiceException e) {
			return 0;
		}
		// The caller's sets are only added to, so results from several connectors pile up in them.
		resolvedGroups.addAll(resolved);
		notFound.addAll(missing);
		return 1;
	}

	@Override
	public Set<String> resolveGroupMembers(String userOrGroupDn, Set<String> resolvedGroups, Set<String> notFound) throws DirectoryException {
		// Delegates with this connector's id.
		return groupResolver.resolveGroupMembers(id, userOrGroupDn);
	}

	@Override
	public UserGroupSource createUserGroupSource(ConfigSection config) {
		return new ConnectorUserGroupSource(this, config.get("filter"));
	}

	// --- LDAP viewer

	/**
	 * One level below the DN relative to the search base; groups are left out for onlyUsers.
	 */
	@Override
	public LDAPQueryResults list(String rdn, boolean onlyUsers, boolean multiConnector, Messages messages) {
		LDAPQueryResults ret = new LDAPQueryResults(rdn, LDAPQueryResults.INITIAL_QUERY_RESULTS_CAPACITY);
		try {
			// One level below the base with a match-all filter; for onlyUsers only groups are
			// dropped, so containers still appear.
			query(toFullDn(rdn), LDAPConnection.SCOPE_ONE, "(objectClass=*)", obj -> !(onlyUsers && obj instanceof LDAPGroup), ret);
		} catch (LDAPException e) {
			messages.addError(getName() + ": Error listing '" + rdn + "' - " + LDAP.errorMessage(e));
		}
		return ret;
	}

	/**
	 * A query in double quotes or in parentheses is an LDAP filter. Otherwise the user is looked
	 * up as manual login would (by the prefix of the user ID attribute without a Manual method).
	 * Outside simple mode a manual-login lookup reports whether it found exactly one user.
	 */
	@Override
	public LDAPQueryResults search(String rdn, String rawQuery, boolean onlyUsers, boolean simple, Messages messages) {
		String query = rawQuery.trim();
		String searchFilter;
		boolean manualAuth = false;
		AuthMethod manual = getAuthMethod(ManualAuthMethod.NAME);
		// length > 1 keeps a lone quote character from becoming an empty filter; "\"(cn=x)\""
		// gives "(cn=x)".
		if (query.length() > 1 && query.startsWith("\"") && query.endsWith("\"")) {
			searchFilter = query.substring(1, query.length() - 1);
		} else if (query.startsWith("(")) {
			searchFilter = query;
		} else if (manual instanceof ManualAuthMethod) {
			// Manual login decides the filter, so the viewer finds the same users that login
			// would.
			searchFilter = ((ManualAuthMethod) manual).makeSearchFilter(query);
			manualAuth = true;
		} else {
			// For example, query "jo" with user ID attribute "uid" gives
			// (&(objectClass=person)(uid=jo*)), with both the attribute name and the query
			// escaped.
			StringBuilder sb = new StringBuilder("(&(objectClass=person)(");
			LDAP.escapeSearchFilterValue(userIdAttribute, sb);
			sb.append('=');
			LDAP.escapeSearchFilterValue(query, sb);
			sb.append("*))");
			searchFilter = sb.toString();
		}
		// Results are labelled with the query as typed, not the trimmed one.
		LDAPQueryResults ret = new LDAPQueryResults(rawQuery, LDAPQueryResults.INITIAL_QUERY_RESULTS_CAPACITY);
		try {
			query(toFullDn(rdn), getSearchScope(), searchFilter, obj -> !onlyUsers || obj instanceof LDAPUser, ret);
		} catch (LDAPException e) {
			messages.addError(getName() + ": Error searching '" + searchFilter + "' - " + LDAP.errorMessage(e));
			// Entries collected before the failure stay in the returned results.
			return ret;
		}
		if (!simple && manualAuth) {
			// Exactly one match is a success, none is a warning, and several are an error, since
			// manual login needs a unique user.
			if (ret.size() == 1) {
				messages.addSuccess(Localized.msg("m:ds.ldapviewer.success", searchFilter, getName()));
			} else if (ret.isEmpty()) {
				messages.addWarning(Localized.msg("m:ds.ldapviewer.notfound", searchFilter, getName()));
			} else {
				messages.addError(Localized.msg("m:ds.ldapviewer.notunique", searchFilter, getName()));
			}
		}
		return ret;
	}

	private void query(String base, int scope, String filter, Predicate<LDAPObject> wanted, LDAPQueryResults ret) throws LDAPException {
		// A copy with one extra slot, so the shared constant array is never modified.
		String[] attrs = Arrays.copyOf(LIST_ATTRIBUTES, LIST_ATTRIBUTES.length + 1);
		attrs[LIST_ATTRIBUTES.length] = userIdAttribute;
		withConnection(conn -> forEachEntry(conn, base, scope, filter, attrs, entry -> {
			LDAPObject obj = toLDAPObject(entry);
			if (wanted.test(obj)) {
				ret.add(obj);
			}
		}));
	}

	/**
	 * Every entry of a paged search; referrals are skipped.
	 */
	private void forEachEntry(LDAPConnection conn, String base, int scope, String filter, String[] attrs, Consumer<LDAPEntry> action) throws LDAPException {
		// Results come in pages of searchPageSize.
		LDAPPagedSearch.search(conn, base, scope, filter, derefAliases, attrs, searchPageSize, results -> {
			while (results.hasMore()) {
				try {
					// next throws LDAPReferralException for a referral entry; catching it for each
					// entry lets the loop go on to the rest.
					action.accept(results.next());
				} catch (LDAPReferralException e) {
					// referrals are skipped
				}
			}
			return true;
		});
	}

	private LDAPObject toLDAPObject(LDAPEntry entry) {
		// Person is checked first, so an entry that is both a person and a group counts as a user.
		if (LDAP.hasValue(entry, "objectClass", "person")) {
			return new LDAPUser(this, entry, searchBase);
		} else if (LDAP.hasValue(entry, "objectClass", "group") || LDAP.hasValue(entry, "objectClass", "groupOfNames")) {
			return new LDAPGroup(this, entry, searchBase);
		}
		return new LDAPContainer(this, entry, searchBase);
	}

	private String toFullDn(String rdn) {
		// With base "o=corp", rdn "ou=a" gives "ou=a,o=corp" and an empty rdn gives "o=corp"; with
		// the root base, rdn is returned as is.
		if (rdn.isEmpty()) {
			return searchBase;
		}
		return searchBase.isEmpty() ? rdn : rdn + "," + searchBase;
	}

	// --- settings

	@Override
	public String getSearchBase() {
		return searchBase;
	}

	@Override
	public int getSearchScope() {
		// Subtree search when configured; otherwise only one level below the base.
		return searchSubtree ? LDAPConnection.SCOPE_SUB : LDAPConnection.SCOPE_ONE;
	}

	@Override
	public int getSearchPageSize() {
		return searchPageSize;
	}

	@Override
	public DerefAliases getDerefAliases() {
		return derefAliases;
	}

	@Override
	public String getUserIdAttribute() {
		return userIdAttribute;
	}

	@Override
	public String getGuidAttribute() {
		return guidAttribute;
	}

	@Override
	public boolean isValidateAcls() {
		return validateAcls;
	}

	@Override
	public LDAPSchemaCache getSchema() {
		return schema;
	}

	@Override
	public boolean isHWTokenEnabled() {
		return hwTokenEnabled;
	}

	@Override
	public String getHWTokenAttribute() {
		return hwTokenAttribute;
	}

	@Override
	public String getHwTokenTempAttribute() {
		return hwTokenTempAttribute;
	}

	@Override
	public String getHwTokenAuxiliaryClassName() {
		return hwTokenAuxiliaryClassName;
	}

	@Override
	public String getAuxiliaryClassName() {
		return auxiliaryClassName;
	}

	@Override
	public void setAuxiliaryClassName(String auxiliaryClassName) {
		// Changing the name affects only later calls to ensureUserSchemaExtension.
		this.auxiliaryClassName = auxiliaryClassName;
	}

	@Override
	public String getTokenAttribute() {
		return tokenAttribute;
	}

	@Override
	public void setTokenAttribute(String tokenAttribute) {
		this.tokenAttribute = tokenAttribute;
	}

	@Override
	public String getNetworkAddressAttribute() {
		return networkAddressAttribute;
	}

	@Override
	public void setNetworkAddressAttribute(String networkAddressAttribute) {
		this.networkAddressAttribute = networkAddressAttribute;
	}

	@Override
	public boolean isLoadBalancing() {
		return loadBalancing;
	}

	@Override
	public void setLoadBalancing(boolean loadBalancing) {
		// Read on each getConnection, so a change applies from the next connection.
		this.loadBalancing = loadBalancing;
	}

	@Override
	public void setReadGroupMembership(boolean readGroupMembership) {
		this.readGroupMembership = readGroupMembership;
	}

	@Override
	public Set<String> getOptionalAPIAttributes() {
		return optionalAPIAttributes;
	}

	@Override
	public void setOptionalAPIAttributes(Set<String> optionalAPIAttributes) {
		this.optionalAPIAttributes = optionalAPIAttributes;
	}

	@Override
	public List<String> getManualLoginAttributes() {
		return manualLoginAttributes;
	}

	@Override
	public void setManualLoginAttributes(List<String> manualLoginAttributes) {
		this.manualLoginAttributes = manualLoginAttributes;
	}

	@Override
	public void setAttributeAliases(List<AttributeAlias> aliases) {
		this.attributeAliases = aliases;
	}

	@Override
	public Set<String> getSamlServiceProviders() {
		return samlServiceProviders;
	}

	/**
	 * null (nothing configured) leaves the set empty.
	 */
	@Override
	public void setSamlServiceProviders(Set<String> serviceProviders) {
		this.samlServiceProviders = serviceProviders == null ? new TreeSet<String>() : serviceProviders;
	}

	@Override
	public Set<String> getOIDCClients() {
		return oidcClients;
	}

	@Override
	public void setOidcClients(Set<String> oidcClients) {
		// Like the SAML providers, null becomes an empty set, so getOIDCClients never returns
		// null; any other set is kept as given.
		this.oidcClients = oidcClients == null ? new TreeSet<String>() : oidcClients;
	}

	@Override
	public NetworkAddressUpdateService getNetworkAddressUpdateService() {
		return networkAddressUpdateService;
	}

	@Override
	public void setNetworkAddressUpdateService(NetworkAddressUpdateService networkAddressUpdateService) {
		this.networkAddressUpdateService = networkAddressUpdateService;
	}

	@Override
	public LDAPTaskExecutor getTaskExecutor() {
		return taskExecutor;
	}

	@Override
	public void setTaskExecutor(LDAPTaskExecutor executor) {
		this.taskExecutor = executor;
	}

	@Override
	public UserAuthenticator getAuthenticator() {
		return authenticator;
	}

	@Override
	public void setAuthenticator(UserAuthenticator authenticator) {
		this.authenticator = authenticator;
	}
}
