/*
 * Turns a UserInfo into a RADIUS accounting request. An authenticated user yields a START carrying
 * a username and a filtered group list. Any other user yields a STOP, but only when an AuthInfo
 * has been stored for that IP through setRemote. Groups are chosen by matching the user's
 * x-memberof values against the configured alias list, stopping at sendGroupLimit. The remoteState
 * map is shared between the createRequest and setRemote callers and is keyed by the IP string
 * exactly as given.
 */
package cz.drabevex.sso.radius;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates RADIUS packets from the {@link UserInfo}, and keeps the book about current status.
 */
public class RadiusPacketFactory {

	private static final Logger log = LoggerFactory.getLogger(RadiusPacketFactory.class);

	private final List<GroupAlias> groups;

	/**
	 * setRemote stores Optional.ofNullable, so a null AuthInfo becomes empty, and getRemote treats
	 * a missing key and an empty value the same way.
	 */
	private final Map<String, Optional<AuthInfo>> remoteState = new ConcurrentHashMap<>(Constants.INITIAL_HASHMAP_CAPACITY);

	private final String usernameAttribute;

	private final String name;

	private int sendGroupLimit;

	public RadiusPacketFactory(String name, ConfigSection cs) {
		this.name = name;
		this.usernameAttribute = cs.get("radiusNameIdAttribute");
		sendGroupLimit = cs.getInt("radiusSendGroupLimit");
		// The order of this list decides the order of the groups sent and which ones survive the
		// group limit.
		groups = cs.getObjects("radiusAccGroups", GroupAlias.class);
	}

	public Optional<? extends RadiusRequest> createRequest(int id, UserInfo user) {
		try {
			// This is resolved before any branch, so an unresolvable address returns empty for
			// both START and STOP.
			InetAddress ip = InetAddress.getByName(user.getIpAddress());
			Optional<AuthInfo> remote = getRemote(user.getIpAddress());
			if (UserUtils.isAuthenticated(user)) {
				if (log.isDebugEnabled())
					debug("send START");

				String username = getUsername(user);
				// Only a null username discards the START; an empty screen name would still be
				// sent.
				if (username != null)
					return Optional.of(new StartRequest(id, ip, user.getSessionId(), username, getGroups(user)));
				if (log.isDebugEnabled())
					debug("can't send START request to " + ip + " without username -> discarding");
				return Optional.empty();
			} else {
				if (log.isDebugEnabled())
					debug("send STOP");

				// The STOP takes its session id and username from the stored remote AuthInfo, not
				// from the user passed in.
				if (remote.isPresent()) 
					return Optional.of(new StopRequest(id, ip, remote.get().getSessionId(), remote.get().getUsername()));
				else 
					debug("no remote authentication -> will not send STOP");
				return Optional.empty();
						
			}
		} catch (UnknownHostException e) {
			if (log.isDebugEnabled())
				debug("invalid IP address? " + user.getIpAddress() + " -> failed to create RADIUS request");
			return Optional.empty();
		}

	}

	private Optional<AuthInfo> getRemote(String ipAddress) {
		return remoteState.getOrDefault(ipAddress, Optional.empty());
	}
	
	private Collection<String> getGroups(UserInfo user) {
		// When the attribute is absent, toGroupArray gives null and an empty list is returned, so
		// the START carries no Class attributes.
		Object[] groupArray = UserInfo.toGroupArray(user.getAttributes().get("x-memberof"));
		if (groupArray != null) {
			if (log.isDebugEnabled())
				debug("RADIUS user groups: " + JsonUtils.toString(groupArray));
			return makeGroupList(groupArray);
		} else {
			if (log.isDebugEnabled())
				debug("RADIUS user groups: []");
			return new ArrayList<String>();
		}
	}

	private List<String> makeGroupList(Object[] groupArray) {
		List<String> ret = new ArrayList<String>(groupArray.length);
		// Example: configured groups are [CN=A with alias "a1", CN=B with no alias, CN=C], the
		// user is in cn=b and CN=C, and the limit is 1. A is skipped and B adds "cn=b" with count
		// 1, which is the limit, so the result is ["cn=b"].
		addListedGroups(groupArray, ret, sendGroupLimit);
		return ret;
	}

	private void addListedGroups(Object[] groupArray, List<String> ret, int limit) {
		if (log.isDebugEnabled())
			log.debug("adding listed groups/aliases");
		
		if (groups != null) {
			int count = 0;
			Set<String> ldapGroups = toGroupSet(groupArray);
			for (GroupAlias alias: groups) {
				// The name is lowercased and soft hyphens are stripped before matching. The match
				// is case-insensitive anyway through the set's comparator, but a plain group is
				// added in this lowercased form.
				String groupDn = StringUtils.remove(alias.getName().toLowerCase(), '\u00AD'); // ATTENTION normalize
				if (ldapGroups.contains(groupDn)) {
					if (isNotAliasValue(alias)) {
						if (log.isDebugEnabled())
							debug("adding group: " + groupDn);
						ret.add(groupDn);	
					}
					else {
						if (log.isDebugEnabled())
							debug("adding alias '" + alias.getAlias() + "' for group: " + groupDn);
						ret.add(alias.getAlias());	
					}
					count++;
					// The check runs after the increment, so count is at least 1 here; a limit of
					// 0 or below never stops the loop.
					if (limit != 0 && count == limit) {
						if (log.isDebugEnabled())
							log.debug("group limit = " + limit + " -> stop");
						return;
					}
				}
			}
		} else {
			if (log.isDebugEnabled())
				log.debug("no listed groups -> send empty group list");
		}
	}

	private Set<String> toGroupSet(Object[] groupArray) {
		// A case-insensitive TreeSet collapses values that differ only in case into one entry.
		Set<String> ldapGroups = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Object group: groupArray) {
			if (group instanceof String)
				ldapGroups.add((String) group);
			else {
				if (log.isDebugEnabled())
					log.warn("Returned LDAP group value is not a String!? (" + group + ")! -> skipping");
			}
		}
		
		return ldapGroups;
	}
	
	private boolean isNotAliasValue(GroupAlias alias) {
		// A null, empty or whitespace-only alias means the group's own name is sent.
		return StringUtils.isBlank(alias.getAlias());
	}

	private String getUsername(UserInfo userInfo) {
		String ret;
		// A blank configured attribute falls back to the screen name. Otherwise the first value of
		// that attribute is used, which may be null and then discards the START.
		if (StringUtils.isBlank(usernameAttribute)) {
			debug("RADIUS client: no username attribute specified -> using screenName");
			ret = userInfo.getScreenName();
		} else {
			ret = userInfo.getFirstValue(usernameAttribute);
			if (log.isDebugEnabled()) {
				if (ret == null)
					debug("RADIUS client: no value found for specified attribute ("+ usernameAttribute + ")");
				else
					debug("RADIUS client: using username '" + ret +"' (" + usernameAttribute + ")");
			}
		}
		
		return ret;
	}

	void setRemote(String ipAddress, AuthInfo authInfo) {
		remoteState.put(ipAddress, Optional.ofNullable(authInfo));
	}

	String getName() {
		return name;
	}
	private void debug(String msg) {
		log.debug(getName()+ " - " + msg);
	}
}
