/*
 * Keeps authenticated users in memory in two concurrent maps: one by session ID for every user
 * added, and one by IP address for users flagged as unique-IP. Radius-authenticated unique-IP
 * users are also put into a Guava-backed timeout service keyed by IP. A Timer runs TimeoutTask
 * every five seconds, and expirations come back through onRemoved, which drops the entries and
 * forwards the event to the outer listener. add, remove, onRemoved and keepalive take the write
 * lock so that both maps change together, while reads go to the concurrent maps directly. Lookups
 * return a new UserInfo built from the stored one plus its dynamic group, but the token methods
 * change the stored object itself.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.DynamicGroupService;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;
import cz.drabevex.timeout.GuavaTimeoutService;
import cz.drabevex.timeout.TimeoutListener;
import cz.drabevex.timeout.TimeoutService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of users that are currently authenticated in our connectors
 *
 */
public class LocalUserInfoRegistry implements UserInfoRegistry, TimeoutListener<String, UserInfo> {
	private final static Logger log = LoggerFactory.getLogger(LocalUserInfoRegistry.class);

	/**
	 * Holds only users whose isUniqueIP is true, keyed by their IP address.
	 */
	private final ConcurrentHashMap<String, UserInfo> userByIp = new ConcurrentHashMap<>();
	/**
	 * Holds every added user, keyed by session ID; getUserCount and getUserList are based on this
	 * map.
	 */
	private final ConcurrentHashMap<String, UserInfo> userBySession = new ConcurrentHashMap<>();
	private final ReadWriteLock access = new ReentrantReadWriteLock();

	private final TimeoutService<String, UserInfo> timeoutService;
	private final DynamicGroupService dynamicGroupService;

	private final TimeoutListener<String, UserInfo> timeoutListener;
	private final static int INITIAL_USERLIST_CAPACITY = 20;
	private final Timer timeoutTimer;


	public LocalUserInfoRegistry(TimeoutListener<String, UserInfo> timeoutListener, int timeout, DynamicGroupService dynamicGroupService) {
		// The timeout service reports to this registry, so every expiry passes through onRemoved
		// before it reaches timeoutListener.
		this.timeoutService = new GuavaTimeoutService<String, UserInfo>(timeout, this);
		this.timeoutListener = timeoutListener;
		this.dynamicGroupService = dynamicGroupService;

		timeoutTimer = new Timer();
		// The first run comes after 5000 ms and later runs follow every 5000 ms; stop cancels the
		// timer, which ends these runs.
		timeoutTimer.schedule(new TimeoutTask(timeoutService), 5000, 5000); // run every 5 seconds
	}

	@Override
	public UserInfo getUserInfoByIP(String ipAddress) {
		UserInfo userInfo = userByIp.get(ipAddress);
		return makeUserInfo(ipAddress, userInfo);
	}

	@Override
	public UserInfo getUserInfoByIP(String ipAddress, String[] attributes) {
		UserInfo userInfo = userByIp.get(ipAddress);
		return makeUserInfo(ipAddress, userInfo, attributes);
	}

    @Override
    public UserInfo getUserInfoBySession(String sessionId) {
        UserInfo userInfo = userBySession.get(sessionId);
        // Session lookups have no address, so an unknown session yields the placeholder with an
        // empty IP.
        return makeUserInfo("", userInfo);
    }

    @Override
    public UserInfo getUserInfoBySession(String sessionId, String[] attributes) {
        UserInfo userInfo = userBySession.get(sessionId);
        return makeUserInfo("", userInfo, attributes);
    }


	/**
	 * For a found user, the dynamic group from dynamicGroupService (possibly an empty Optional) is
	 * attached; a miss gives a placeholder with only ipAddress set and the other fields false,
	 * null or 0.
	 */
	private UserInfo makeUserInfo(String ipAddress, UserInfo userInfo) {
		UserInfo user;
		if(userInfo != null) {
			Optional<DynamicGroup> dynamicGroup = dynamicGroupService.forUser(userInfo);
			user = new UserInfo(userInfo, dynamicGroup);
		} else {
			user = UserInfo.getInstance(false, ipAddress, false, null, null, null, 0L, null, null, null, null, null);
		}
		return user;
	}

	private UserInfo makeUserInfo(String ipAddress, UserInfo userInfo, String[] attributeKeys) {
		UserInfo user;
		if(userInfo != null) {
			Optional<DynamicGroup> dynamicGroup = dynamicGroupService.forUser(userInfo);
			user = new UserInfo(userInfo, dynamicGroup, attributeKeys);
		} else {
			user = UserInfo.getInstance(false, ipAddress, false, null, null, null, 0L, null, null, null, null, null);
		}
		return user;
	}

	@Override
	public List<UserInfo> getUsersByName(String nameRegExFilter) {
		ArrayList<UserInfo> userList = new ArrayList<UserInfo>(INITIAL_USERLIST_CAPACITY);

		// The pattern is compiled on every call, so an invalid regex throws PatternSyntaxException
		// to the caller; matches() requires the whole screen name to match, ignoring case, Unicode
		// case included.
		Pattern pattern = Pattern.compile(nameRegExFilter, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		getUsersByName(userList, pattern, userBySession);

		return userList;
	}

	/**
	 * Walks the session map, so users without a unique IP are included too; entries that UserUtils
	 * does not treat as authenticated are skipped.
	 */
	private void getUsersByName(ArrayList<UserInfo> userList, Pattern pattern, ConcurrentHashMap<String, UserInfo> src) {
		for(Map.Entry<String, UserInfo> entry : src.entrySet()) {
			UserInfo user = entry.getValue();
			if(UserUtils.isAuthenticated(user)) {
				Matcher m = pattern.matcher(user.getScreenName());
				if(m.matches()) {
					userList.add(user);
				}
			}
		}
	}


	@Override
	public List<UserInfo> getUsersByIPNet(String netFilter) {
		List<UserInfo> userList = new ArrayList<UserInfo>(INITIAL_USERLIST_CAPACITY);

		String args[] = netFilter.split("[/]");
		if(args.length == 2) {
			SubnetUtils subnet = null;

			if(args[1].contains(".")) {
				if(log.isDebugEnabled()) {
					log.debug("using dot notation filter '" + args[0] + "' '" + args[1] + "'");
				}
				subnet = new SubnetUtils(args[0], args[1]);
				// With inclusive host count on, isInRange also accepts the network and broadcast
				// addresses of the subnet.
				subnet.setInclusiveHostCount(true);
			} else {
				if(log.isDebugEnabled()) {
					log.debug("using CIDR notation filter '" + args[0] + "'/'" + args[1] + "'");
				}
				subnet = new SubnetUtils(netFilter);
				subnet.setInclusiveHostCount(true);
			}
			for(Map.Entry<String, UserInfo> entry : userByIp.entrySet()) {
				UserInfo user = entry.getValue();
				String ipAddress = user.getIpAddress();
				// Only userByIp is scanned, so only unique-IP users can match; an exact match on
				// the address before the slash also counts.
				if(UserUtils.isAuthenticated(user) &&
						(subnet != null && subnet.getInfo().isInRange(ipAddress) || ipAddress.equals(args[0]))) {
					userList.add(user);
				}
			}
		} else {
			if(log.isDebugEnabled()) {
				log.debug("using regex filter '" + netFilter + "'");
			}
			// In regex mode the pattern must match the whole IP string, e.g. "10\.0\..*" for every
			// address that starts with 10.0.
			Pattern pattern = Pattern.compile(netFilter, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			for(Map.Entry<String, UserInfo> entry : userByIp.entrySet()) {
				UserInfo user = entry.getValue();
				if(UserUtils.isAuthenticated(user)) {
					Matcher m = pattern.matcher(user.getIpAddress());
					if(m.matches()) {
						userList.add(user);
					}
				}
			}
		}

		return userList;
	}

	@Override
	public void stop() {
		userByIp.clear();
		if(timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	@Override
	public void add(UserInfo userInfo) {
		// Remembers the displaced user, so that the listener can be called after the write lock is
		// released.
		UserInfo prev = null;
		access.writeLock().lock();
		try {			
			// The session entry is written first. A unique-IP user then replaces any earlier user
			// on that address, and that user's session is dropped too unless it is the same session. Radius users are put under
			// timeout and others are taken off it.
			userBySession.put(userInfo.getSessionId(), userInfo);
			if(userInfo.isUniqueIP()){
				prev = userByIp.put(userInfo.getIpAddress(), userInfo);
				if(prev != null) {
					if(log.isDebugEnabled()) {
						log.debug("removed user info session: " + userInfo.getIpAddress() + " " + prev);
					}
					// When the same session is added again, its session entry must stay, because
					// the put above already replaced it with the new user.
					if(!userInfo.getSessionId().equals(prev.getSessionId())) {
						userBySession.remove(prev.getSessionId());
					}
				}
				if(UserUtils.isRadiusAuthenticated(userInfo)) {
					timeoutService.add(userInfo.getIpAddress(), userInfo);
				} else {
					timeoutService.remove(userInfo.getIpAddress(), userInfo);
				}
			}
		} finally {
			access.writeLock().unlock();
		}

		if(prev != null) {
			if(log.isDebugEnabled()) {
				log.debug("removed existing user info: " + userInfo.getIpAddress() + " " + prev);
			}
			// The displaced user is reported under the address it shared with the new user.
			timeoutListener.onRemoved(userInfo.getIpAddress(), prev);
		}
	}

	@Override
	public UserInfo remove(UserInfo userInfo) {
		UserInfo removed = null;
		access.writeLock().lock();
		try {
			// The map used for the check follows the unique-IP flag of the request, not of the
			// stored user.
			UserInfo currentUserInfo = getCurrentUserInfo(userInfo);
			// The stored user's auth type, connector ID and FDN must be non-null, since equals is
			// called on them; the FDN is compared ignoring case.
			if(currentUserInfo != null && 
					currentUserInfo.getAuthType().equals(userInfo.getAuthType()) && 
					currentUserInfo.getConnectorID().equals(userInfo.getConnectorID()) &&
					currentUserInfo.getFDN().equalsIgnoreCase(userInfo.getFDN())) {
				if(userInfo.isUniqueIP()) {
					String ipAddress = userInfo.getIpAddress();
					userByIp.remove(ipAddress);
					timeoutService.remove(ipAddress, currentUserInfo);
				}
				// The session entry is removed by the stored user's session ID, which can differ
				// from the session ID in the request.
				userBySession.remove(currentUserInfo.getSessionId());
				removed = currentUserInfo;				
			} else {
				if(log.isDebugEnabled()) {
					log.debug("logout request mismatch - logout: " + userInfo + " current: " + currentUserInfo);
				}
			}
		} finally {
			access.writeLock().unlock();
		}		
		// Null on a mismatch or an unknown user; unlike add, this method does not call
		// timeoutListener.
		return removed;
	}

	private UserInfo getCurrentUserInfo(UserInfo userInfo) {
		if(userInfo.isUniqueIP()) {
			return userByIp.get(userInfo.getIpAddress());
		} else {
			return userBySession.get(userInfo.getSessionId());
		}
	}

	@Override
	public int getUserCount() {
		return userBySession.size();
	}

	@Override
	public void onRemoved(String key, UserInfo value) {
		if(log.isDebugEnabled()) {
			log.debug("timeout user info: " + key + " " + value);
		}
		boolean removed = false;		
		access.writeLock().lock();
		try {
			removed = userByIp.remove(key, value); // remove from userByIp only if it was not replaced already
			// The session entry is dropped whether or not the IP entry above was removed.
			userBySession.remove(value.getSessionId());
		} finally {
			access.writeLock().unlock();
		}
		if(removed) {
			if(log.isDebugEnabled()) {
				log.debug("removed user info: " + key + " " + value);
			}
			// The outer listener hears only of expiries that actually removed the IP entry.
			timeoutListener.onRemoved(key, value);
		} else {
			// user was probably overwritten by a newer one -> do not remove
			if(log.isDebugEnabled()) {
				log.debug("user info: " + key + " " + value + " already expired");
			}
		}
	}


	@Override
	public boolean keepalive(String ip, String connectorId, String loginName) {
		boolean ret = false;
		access.writeLock().lock();
		try {
			// the timeout is checked asynchronously -> we have to ensure that the timeout was not expired yet
			UserInfo prev = timeoutService.keepalive(ip);
			// True only when timeoutService.keepalive returned a user with the same connector ID
			// and login name.
			if(sameUser(connectorId, loginName, prev)) {
				ret = true;
			} else {
				if(log.isDebugEnabled()&& log.isDebugEnabled()) {
					log.debug(ip + "/" + connectorId + "/" + loginName + ": different login -> will not keepalive existing user " + JsonUtils.toString(prev));
				}
			}
		} finally {
			access.writeLock().unlock();
		}
		return ret;
	}
	
	/**
	 * connectorId and loginName must be non-null; a null prev counts as a different user.
	 */
	private boolean sameUser(String connectorId, String loginName, UserInfo prev) {
		return prev != null && connectorId.equals(prev.getConnectorID()) && loginName.equals(prev.getLoginName());
	}

	@Override
	public UserInfo updateHWTokenInfo(String ipAddress, String tokenId) {
		// The IP map holds only unique-IP users, so other users are not found here; the stored
		// instance itself is changed and returned, with no new UserInfo and no dynamic group.
		UserInfo userInfo = userByIp.get(ipAddress);
		updateHWTokenInfo(userInfo, ipAddress, tokenId);
		return userInfo;
	}

    @Override
    public UserInfo updateSessionHWTokenInfo(String sessionId, String tokenId) {
        UserInfo userInfo = userBySession.get(sessionId);
        updateHWTokenInfo(userInfo, sessionId, tokenId);
        return userInfo;
    }

    /**
     * id is used only in the log messages; a null userInfo is just logged.
     */
    private void updateHWTokenInfo(UserInfo userInfo, String id, String tokenId) {
        if(userInfo != null) {
			boolean present = userInfo.hasHWTokenId(tokenId);
			if(log.isDebugEnabled()) {
				log.debug(id + " setting hwTokenPresent to " + present);
			}
			userInfo.setHwTokenPresent(present);
		} else {
			if(log.isDebugEnabled()) {
				log.debug(id + " failed to set hwTokenPresent info -> no user authenticated");
			}
		}
    }

	@Override
	public boolean checkHWToken(String sessionId, String tokenId) {
		boolean ret = false;
		// Looks up the stored object directly, so no dynamic group or placeholder is involved; an
		// unknown session gives false.
		UserInfo userInfo = userBySession.get(sessionId);
		if(userInfo != null) {
			ret = userInfo.hasHWTokenId(tokenId);
		} else {
			if(log.isDebugEnabled()) {
				log.debug(sessionId + " failed to check hwToken -> no user authenticated");
			}
		}
		return ret;
	}


	@Override
	public Collection<UserInfo> getUserList() {
		// A live view of the session map's values, so later adds and removals show through it.
		return userBySession.values();
	}
}
