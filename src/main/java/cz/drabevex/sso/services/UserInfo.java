/*
 * Holds one authenticated user's login state: the connector DN, screen name, authentication
 * details, flags taken from the client configuration, and a case-insensitively keyed attribute
 * map. The two copy constructors build per-consumer views of an existing instance: one keeps every
 * attribute but exposes them read-only, the other keeps only the requested keys, and both can
 * append a dynamic group's DN to x-memberof. writeData and readData give the cluster form, which
 * carries only a subset of the fields and must be read in exactly the order it is written.
 */
package cz.drabevex.sso.services;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.hazelcast.nio.DataSerializable;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.json.JsonUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonFilter("userInfoFilter")
public class UserInfo implements DataSerializable {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(UserInfo.class);

	/**
	 * Source of getFDN, getConnectorID and the cluster form; writeData dereferences it, so it must
	 * be set before the object is serialized.
	 */
	private ConnectorDn dn;

	// The screen name of the directory entry attribute that the user used to log in to the application, (e.g. the
	// OpenLDAP directory entry’s “uid” attribute)
	private String screenName;

	private boolean uniqueIP;

	private boolean tls;

	private String ipAddress;

	/**
	 * Not part of the cluster form; copy shares this same array reference with the source instead
	 * of cloning it.
	 */
	private char[] password;

	private boolean manual;

	private String authType;

	private String authMethod;

	private String client;

	private long authenticatedAt;

	/**
	 * Values may be a String, String[], Object[] or a Collection. Maps stored through
	 * setAttributes or readAttributes use case-insensitive keys.
	 */
	private Map<String, Object> attributes;

	private String loginName;

	private boolean hwTokenPresent;

	private Set<String> hwTokenId;

	private String sessionId;

	private String homeDir;

	private boolean hwTokenEnabled;

	private boolean userSwitching;

	private ClientInfo clientInfo;

	private boolean lockingEnabled;

	public static final String X_MEMBEROF_ATTRIBUTE = "x-memberof";

	public static final String X_UNIVERSALPASSWORD_ATTRIBUTE = "x-universalPassword";

	public static final String AUTH_EDIR = "E";

	public static final String AUTH_UID = "U";

	public static final String AUTH_MANUAL = "L";

	public static final String AUTH_AD = "A";

	public static final String AUTH_KRB5 = "K";

	public static final String AUTH_SAML = "S";

	public UserInfo() {
		super();
	}

	public UserInfo(String ipAddress) {
		super();
		this.ipAddress = ipAddress;
	}

	/**
	 * Copies the scalar fields, then exposes the attributes read-only. Without a dynamic group,
	 * the wrapper sits over the source's own map, so later changes to that map show through. With
	 * null source attributes and no group, an empty map is used.
	 */
	public UserInfo(UserInfo src, Optional<DynamicGroup> dynamicGroup) {
		copy(src);
		Map<String, Object> wrapped = addDynamicGroup(src.getAttributes(), dynamicGroup);
		this.attributes = Collections.unmodifiableMap(wrapped != null ? wrapped : makeAttributeMap());
	}

	/**
	 * The result is a mutable map holding only the listed keys, or null when nothing matched. A
	 * single "*" key selects every source key.
	 */
	public UserInfo(UserInfo src, Optional<DynamicGroup> dynamicGroup, String... attributeKeys) {
		copy(src);
		this.attributes = src.filterAttributes(src.getAttributes(), dynamicGroup, attributeKeys);
	}

	/**
	 * A new map is built only when a group is present, so the source map itself is never modified.
	 * Otherwise the source map is returned as is.
	 */
	private Map<String, Object> addDynamicGroup(Map<String, Object> srcAttributes, Optional<DynamicGroup> dynamicGroup) {
		if (dynamicGroup.isPresent()) {
			Map<String, Object> modifiedAttributes = makeAttributeMap();
			if (srcAttributes != null) {
				modifiedAttributes.putAll(srcAttributes);
			}
			// The same copy is passed as both source and target: x-memberof is read from the copy
			// and then replaced in it.
			addDynamicGroup(modifiedAttributes, dynamicGroup, modifiedAttributes);
			return modifiedAttributes;
		} else {
			return srcAttributes;
		}
	}

	private void addDynamicGroup(Map<String, Object> srcAttributes, Optional<DynamicGroup> dynamicGroup,
			Map<String, Object> modifiedAttributes) {
		// x-memberof may hold an Object[] (String[] qualifies), a single String, or be absent.
		Object[] memberOf = addDynamicGroup(toGroupArray(srcAttributes.get(X_MEMBEROF_ATTRIBUTE)), dynamicGroup.get());
		// From here on the value is an array, even if it was a single String before.
		modifiedAttributes.put(X_MEMBEROF_ATTRIBUTE, memberOf);
	}

	/**
	 * A single group is stored as a plain String (as read back from the cluster form), several as
	 * an array.
	 */
	public static Object[] toGroupArray(Object val) {
		if (val instanceof String) {
			return new String[] { (String) val };
		}
		// Null passes through as null. Any other value that is not an array fails the cast with
		// ClassCastException.
		return (Object[]) val;
	}

	private TreeMap<String, Object> makeAttributeMap() {
		// With CASE_INSENSITIVE_ORDER, "X-MemberOf" and "x-memberof" reach the same entry. A later
		// put with different casing replaces the value but keeps the first key's spelling.
		return new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	}

	private Object[] addDynamicGroup(Object[] groups, DynamicGroup dynamicGroup) {
		// Membership uses equals on the DN. For example, groups ["cn=a"] with DN "cn=b" give
		// ["cn=a","cn=b"], while DN "cn=a" returns the original array unchanged.
		if (isDynamicGroupMissing(groups, dynamicGroup)) {
			Object[] modifiedGroups = append(groups, dynamicGroup);
			return modifiedGroups;
		} else {
			return groups;
		}
	}

	private Object[] append(Object[] groups, DynamicGroup dynamicGroup) {
		if (groups == null) {
			return new Object[] { dynamicGroup.getDn() };
		}
		// Arrays.copyOf keeps the source array's runtime type, so a String[] stays a String[] and
		// getAttribute's String[] branch still matches it.
		Object[] modifiedGroups = Arrays.copyOf(groups, groups.length + 1);
		modifiedGroups[groups.length] = dynamicGroup.getDn();
		return modifiedGroups;
	}

	private boolean isDynamicGroupMissing(Object[] groups, DynamicGroup dynamicGroup) {
		return groups == null || !Arrays.asList(groups).contains(dynamicGroup.getDn());
	}

	/**
	 * Copies every field except attributes, homeDir and hwTokenId; the calling constructor sets
	 * attributes.
	 */
	private void copy(UserInfo src) {
		this.uniqueIP = src.uniqueIP;
		this.tls = src.tls;
		this.dn = src.dn;
		this.screenName = src.screenName;
		this.ipAddress = src.ipAddress;
		this.password = src.password;
		this.manual = src.manual;
		this.authType = src.authType;
		this.authenticatedAt = src.authenticatedAt;
		this.loginName = src.loginName;
		this.client = src.client;
		this.hwTokenPresent = src.hwTokenPresent;
		this.authMethod = src.authMethod;
		this.hwTokenEnabled = src.hwTokenEnabled;
		this.userSwitching = src.userSwitching;
		this.clientInfo = src.clientInfo;
		this.lockingEnabled = src.lockingEnabled;
		this.sessionId = src.sessionId;
	}

	private Map<String, Object> filterAttributes(Map<String, Object> srcAttributes,
			Optional<DynamicGroup> dynamicGroup, String... attributeKeys) {
		Map<String, Object> filtered = null;
		// Runs on the source instance, so this checks the source's own attributes; a null key list
		// yields null.
		if (attributes != null && attributeKeys != null) {
			if (attributeKeys.length == 1 && "*".equals(attributeKeys[0])) {
				String[] allSrcKeys = srcAttributes.keySet().toArray(new String[srcAttributes.keySet().size()]);
				filtered = makeFilteredAttributes(srcAttributes, dynamicGroup, allSrcKeys);
			} else {
				filtered = makeFilteredAttributes(srcAttributes, dynamicGroup, attributeKeys);
			}
		}
		// A filter that matched nothing yields null rather than an empty map.
		return (filtered != null && !filtered.isEmpty()) ? filtered : null;
	}

	private Map<String, Object> makeFilteredAttributes(Map<String, Object> srcAttributes,
			Optional<DynamicGroup> dynamicGroup, String... attributeKeys) {
		Map<String, Object> filtered = makeAttributeMap();
		for (String attr : attributeKeys) {
			Object val = srcAttributes.get(attr);
			if (log.isDebugEnabled()) {
				log.debug("attr " + attr + " : " + JsonUtils.toString(val));
			}
			// The key may come in any case. When the user has no x-memberof, val is null,
			// toGroupArray returns null, and the result is a one-element array holding just the
			// group DN.
			if (X_MEMBEROF_ATTRIBUTE.equalsIgnoreCase(attr) && dynamicGroup.isPresent()) {
				val = addDynamicGroup(toGroupArray(val), dynamicGroup.get());
			}
			if (val != null) {
				// The key keeps the caller's spelling, and keys missing from the source are
				// skipped.
				filtered.put(attr, val);
			}
		}
		return filtered;
	}

	@JsonIgnore
	public ConnectorDn getConnectorDn() {
		return dn;
	}

	public String getFDN() {
		return dn != null ? dn.getDn() : null;
	}

	public void setDn(ConnectorDn dn) {
		this.dn = dn;
	}

	public String getScreenName() {
		return screenName;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	@Override
	public String toString() {
		return JsonUtils.toString(this);
	}

	/**
	 * Builds the instance recorded at login. Without clientConfig, the token, switching and
	 * locking flags stay false. userSwitching is read only when hwTokenEnabled is true. authType
	 * "U" (AUTH_UID) sets manual.
	 */
	public static UserInfo getInstance(boolean uniqueIP, String ipAddress, boolean tls, ConnectorDn userDn, String uid,
			String authType, long authenticatedAt, ConfigSection clientConfig, String authMethod,
			Map<String, Object> attributes, ClientInfo clientInfo, String sessionId) {
		UserInfo user = new UserInfo(ipAddress);
		user.setUniqueIP(uniqueIP);
		user.setTls(tls);
		user.setDn(userDn);
		user.setSessionId(sessionId);
		user.setScreenName(uid);
		user.setAuthType(authType);
		user.setAuthenticatedAt(authenticatedAt);
		user.setAttributes(attributes);
		user.setAuthMethod(authMethod);
		if (clientConfig != null) {
			boolean hwTokenEnabled = clientConfig.getBoolean("hwTokenEnabled");
			user.setHwTokenEnabled(hwTokenEnabled);
			if (hwTokenEnabled) {
				user.setUserSwitching(clientConfig.getBoolean("userSwitching"));
			}
			boolean lockingEnabled = clientConfig.getBoolean("lockingEnabled");
			user.setLockingEnabled(lockingEnabled);
		}
		if (AUTH_UID.equals(authType)) {
			user.setManual(true);
		}
		user.setClientInfo(clientInfo);
		return user;
	}

	private void setTls(boolean tls) {
		this.tls = tls;
	}

	public void setUniqueIP(boolean uniqueIP) {
		this.uniqueIP = uniqueIP;
	}

	private void setLockingEnabled(boolean lockingEnabled) {
		this.lockingEnabled = lockingEnabled;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	public boolean isHwTokenPresent() {
		return hwTokenPresent;
	}

	/**
	 * Returns false when either the id or the token set is null. The lookup ignores case because
	 * the set is case-insensitive.
	 */
	public boolean hasHWTokenId(String tokenId) {
		return tokenId != null && hwTokenId != null && hwTokenId.contains(tokenId);
	}

	public void setAttributes(Map<String, Object> attributes) {
		// A case-insensitive TreeMap is kept by reference, so the caller's later changes show
		// through. Any other map is copied: a HashMap with key "Mail" is copied over, after which
		// getAttribute("mail") finds it.
		if (attributes == null || (attributes instanceof TreeMap && String.CASE_INSENSITIVE_ORDER
				.equals(((TreeMap) attributes).comparator()))) {
			this.attributes = attributes;
		} else {
			this.attributes = makeAttributeMap();
			this.attributes.putAll(attributes);
		}
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Gives the first value of a String, a String[] or an ArrayList. An Object[] that is not a
	 * String[], other collections, or an empty list or array give null.
	 */
	public String getAttribute(String key) {
		String ret = null;
		if (attributes != null) {
			Object val = attributes.get(key);
			if (val instanceof String) {
				ret = (String) val;
			} else if (val instanceof String[]) {
				String[] array = (String[]) val;
				if (array.length != 0) {
					ret = array[0];
				}
			} else if (val instanceof ArrayList) {
				ArrayList list = (ArrayList) val;
				if (!list.isEmpty()) {
					ret = (String) list.get(0);
				}
			}

		}
		return ret;
	}

	public void setAuthenticatedAt(long authenticatedAt) {
		this.authenticatedAt = authenticatedAt;
	}

	public long getAuthenticatedAt() {
		return authenticatedAt;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getAuthType() {
		return authType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public String getConnectorID() {
		return dn != null ? dn.getConnectorId() : null;
	}

	@Override
	public void writeData(DataOutput out) throws IOException {
		// The write order must mirror readData. writeUTF cannot take null, so ipAddress, the three
		// dn parts, screenName, authType and sessionId must be set; loginName is instead preceded
		// by a presence flag. tls, uniqueIP, password, client, homeDir and the configuration flags
		// are not sent.
		out.writeUTF(ipAddress);
		out.writeUTF(this.dn.getConnectorId());
		out.writeUTF(this.dn.getRelativeDn());
		out.writeUTF(this.dn.getDn());
		out.writeUTF(this.screenName);
		out.writeUTF(this.authType);
		out.writeBoolean(this.manual);
		out.writeLong(this.authenticatedAt);
		writeAttributes(out);
		// what the session, hardware token and keep-alive lookups of other nodes need
		out.writeUTF(this.sessionId);
		out.writeBoolean(this.loginName != null);
		if (this.loginName != null) {
			out.writeUTF(this.loginName);
		}
		out.writeBoolean(this.hwTokenPresent);
		// A null token set is written as count 0, and readData then leaves hwTokenId null.
		out.writeInt(this.hwTokenId != null ? this.hwTokenId.size() : 0);
		if (this.hwTokenId != null) {
			for (String t : this.hwTokenId) {
				out.writeUTF(t);
			}
		}
	}

	private void writeAttributes(DataOutput out) throws IOException {
		if (attributes != null) {
			// The count must equal the number of writeAttribute calls that follow, because
			// readAttributes loops on it.
			out.writeInt(attributes.size());
			for (String key : attributes.keySet()) {
				writeAttribute(out, key);
			}
		} else {
			out.writeInt(0);
		}
	}

	private void writeAttribute(DataOutput out, String key) throws IOException {
		Object val = attributes.get(key);
		out.writeUTF(key);
		// Collections are flattened to arrays, and each element is written through toString.
		if (val instanceof Collection) {
			val = ((Collection<?>) val).toArray();
		}
		if (val instanceof Object[]) {
			Object[] sav = (Object[]) val;
			out.writeInt(sav.length);
			for (Object str : sav) {
				out.writeUTF(str.toString());
			}
		} else if (val instanceof String) {
			out.writeInt(1);
			out.writeUTF((String) val);
		} else {
			// An unsupported value type is written as count 0, which readAttribute restores as an
			// empty String[].
			out.writeInt(0);
		}
	}

	@Override
	public void readData(DataInput in) throws IOException {
		this.ipAddress = in.readUTF();
		String connectorId = in.readUTF();
		String relativeDn = in.readUTF();
		String fdn = in.readUTF();
		// Rebuilt from the three strings written by writeData, in the same order.
		this.dn = new ConnectorDn(connectorId, relativeDn, fdn);
		this.screenName = in.readUTF();
		this.authType = in.readUTF();
		this.manual = in.readBoolean();
		this.authenticatedAt = in.readLong();
		// A count of 0 leaves attributes untouched, so on a fresh instance it stays null.
		readAttributes(in);
		this.sessionId = in.readUTF();
		if (in.readBoolean()) {
			this.loginName = in.readUTF();
		}
		this.hwTokenPresent = in.readBoolean();
		// Counts down from the written size; each id goes through addHWTokenIds, which creates the
		// set on first use.
		for (int i = in.readInt(); i > 0; i--) {
			addHWTokenIds(in.readUTF());
		}
	}

	private void readAttributes(DataInput in) throws IOException {
		int attrCount = in.readInt();
		if (attrCount > 0) {
			attributes = makeAttributeMap();
			for (int i = 0; i < attrCount; i++) {
				readAttribute(in);
			}
		}
	}

	private void readAttribute(DataInput in) throws IOException {
		String attrName = in.readUTF();
		int valCount = in.readInt();
		// A single value comes back as a plain String, not a one-element array. For example,
		// x-memberof ["cn=a"] is written with count 1 and read back as "cn=a", which is why
		// toGroupArray accepts a String.
		if (valCount == 1) {
			this.attributes.put(attrName, in.readUTF());
		} else {
			String[] vals = new String[valCount];
			for (int i = 0; i < valCount; i++) {
				vals[i] = in.readUTF();
			}
			this.attributes.put(attrName, vals);
		}
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getFirstValue(String attributeName) {
		return UserUtils.getFirstValue(attributes, attributeName);
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	/**
	 * Creates the case-insensitive set on first use, so ids that differ only in case count as one.
	 */
	public void addHWTokenIds(String... tokenId) {
		if (this.hwTokenId == null) {
			this.hwTokenId = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		}
		for (String t : tokenId) {
			this.hwTokenId.add(t);
		}
	}

	public void setHwTokenPresent(boolean hwTokenPresent) {
		this.hwTokenPresent = hwTokenPresent;
	}

	/**
	 * Never returns null: a missing value gives an empty array. A String[] also passes the
	 * Object[] test and is copied into a new array; null elements stay null. A plain value such as
	 * 42 gives ["42"].
	 */
	public String[] getAttributeValues(String attribute) {
		String[] ret = null;
		Object val = attributes != null ? attributes.get(attribute) : null;
		if (val instanceof String[]) {
			ret = (String[]) val;
		}
		if (val instanceof Object[]) {
			Object[] valArr = (Object[]) val;
			ret = new String[valArr.length];
			for (int i = 0; i < valArr.length; i++) {
				if (valArr[i] != null) {
					ret[i] = valArr[i].toString();
				}
			}
		} else if (val != null) {
			ret = new String[1];
			ret[0] = val.toString();
		} else {
			ret = new String[0];
		}

		return ret;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public boolean isHwTokenEnabled() {
		return hwTokenEnabled;
	}

	public void setHwTokenEnabled(boolean hwTokenEnabled) {
		this.hwTokenEnabled = hwTokenEnabled;
	}

	public boolean isUserSwitching() {
		return userSwitching;
	}

	public void setUserSwitching(boolean userSwitching) {
		this.userSwitching = userSwitching;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public boolean isLockingEnabled() {
		return lockingEnabled;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getHomeDir() {
		return homeDir;
	}

	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

	/**
	 * Creates the map on first use. On an instance from the first copy constructor, the map is
	 * unmodifiable and put throws UnsupportedOperationException.
	 */
	public void setAttribute(String key, String value) {
		if (this.attributes == null) {
			this.attributes = makeAttributeMap();
		}
		this.attributes.put(key, value);
	}

	public boolean isUniqueIP() {
		return uniqueIP;
	}

	public boolean isTls() {
		return tls;
	}

	public String getAuthCertSubject() {
		// For a DN starting with "user=", the subject is built from the screen name, so "jdoe"
		// becomes "CN=jdoe"; otherwise the full DN is returned, or null when dn is unset.
		if (dn != null && dn.getDn().startsWith("user=")) {
			return "CN=" + getScreenName();
		} else {
			return getFDN();
		}
	}

	/**
	 * Removes from whatever map is held, which can be the caller's own map after setAttributes. On
	 * the read-only copy it throws UnsupportedOperationException.
	 */
	public void removeAttribute(String attribute) {
		Map<String, Object> userAttributes = getAttributes();
		if (userAttributes != null) {
			userAttributes.remove(attribute);
		}

	}

}
