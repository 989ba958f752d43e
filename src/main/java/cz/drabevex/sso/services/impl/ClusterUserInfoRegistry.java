/*
 * Keeps the users that are currently authenticated through a cluster node, to which every lookup
 * and change is delegated, so the entries live in the node's shared map and not in this object.
 * Lookups by IP or session build a new UserInfo from the stored one with no dynamic group,
 * optionally with a set of attribute keys, and return a placeholder UserInfo instead of null when
 * nothing is found. Changes to a user, such as the token flag or a keepalive, are written back
 * with addUser.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.sso.cluster.SSOClusterNode;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.timeout.TimeoutListener;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Registry of users that are currently authenticated in our connectors
 *
 */
public class ClusterUserInfoRegistry implements UserInfoRegistry {
	/**
	 * Holds all user entries; every method here reads or writes through this node.
	 */
	private final SSOClusterNode clusterNode;

	public ClusterUserInfoRegistry(SSOClusterNode clusterNode, TimeoutListener<String, UserInfo> timeoutListener) {
		this.clusterNode = clusterNode;
	}


	@Override
	public UserInfo getUserInfoByIP(String ipAddress) {
		UserInfo ret = clusterNode.getUserByIp(ipAddress);
		// A miss yields a UserInfo built only from the address, so callers never get null; a hit
		// is rebuilt with an empty dynamic group.
		if(ret == null) {
			ret = new UserInfo(ipAddress);
		} else {
			ret = new UserInfo(ret, Optional.empty());
		}
		return ret;
	}

	@Override
	public UserInfo getUserInfoByIP(String ipAddress, String[] attributeKeys) {
		UserInfo ret = clusterNode.getUserByIp(ipAddress);
		if(ret == null) {
			ret = new UserInfo(ipAddress);
		} else {
			// Same as the one-argument lookup, except that attributeKeys is also handed to the
			// constructor of the returned UserInfo.
			ret = new UserInfo(ret, Optional.empty(), attributeKeys);
		}
		return ret;
	}

	@Override
	public List<UserInfo> getUsersByName(String nameRegExFilter) throws ServiceException {
		return clusterNode.getUsersByName(nameRegExFilter);
	}

	@Override
	public List<UserInfo> getUsersByIPNet(String netRegExFilter) throws ServiceException {
		return clusterNode.getUsersByIPNet(netRegExFilter);
	}

	@Override
	public void stop() {
		clusterNode.stop();
	}

	@Override
	public void add(UserInfo userInfo) {
		clusterNode.addUser(userInfo);
	}

	@Override
	public UserInfo remove(UserInfo userInfo) {
		// Removal is keyed by the IP address of the given user alone; the result is whatever the
		// node returns for that address.
		return clusterNode.remove(userInfo.getIpAddress());
	}

	@Override
	public int getUserCount() {
		return clusterNode.getUserCount();
	}

	/**
	 * True only when the user at ip has the same connector ID and login name. Putting the user
	 * back restarts its entry's time-to-live.
	 */
	@Override
	public boolean keepalive(String ip, String connectorId, String loginName) {
		UserInfo prev = clusterNode.getUserByIp(ip);
		// connectorId and loginName must be non-null because equals is called on them; the stored
		// user's fields may be null.
		if(prev != null && connectorId.equals(prev.getConnectorID()) && loginName.equals(prev.getLoginName())) {
			clusterNode.addUser(prev);
			return true;
		}
		return false;
	}

	@Override
	public UserInfo updateHWTokenInfo(String ipAddress, String tokenId) {
		// An unknown address passes null to the helper, which returns it unchanged without writing
		// anything.
		return updateHWTokenInfo(clusterNode.getUserByIp(ipAddress), tokenId);
	}

	@Override
	public UserInfo updateSessionHWTokenInfo(String sessionId, String tokenId) {
		return updateHWTokenInfo(clusterNode.getUserBySession(sessionId), tokenId);
	}

	/**
	 * The map hands out copies, so the changed user is put back for every node to see.
	 */
	private UserInfo updateHWTokenInfo(UserInfo userInfo, String tokenId) {
		if(userInfo != null) {
			userInfo.setHwTokenPresent(userInfo.hasHWTokenId(tokenId));
			clusterNode.addUser(userInfo);
		}
		return userInfo;
	}

	@Override
	public boolean checkHWToken(String sessionId, String tokenId) {
		UserInfo userInfo = clusterNode.getUserBySession(sessionId);
		// False for an unknown session; otherwise true only if the stored user lists tokenId.
		return userInfo != null && userInfo.hasHWTokenId(tokenId);
	}

	/**
	 * An unknown session gets a fresh UserInfo with an empty address.
	 */
	@Override
	public UserInfo getUserInfoBySession(String sessionId) {
		UserInfo ret = clusterNode.getUserBySession(sessionId);
		return ret == null ? new UserInfo("") : new UserInfo(ret, Optional.empty());
	}

	@Override
	public UserInfo getUserInfoBySession(String sessionId, String[] attributes) {
		UserInfo ret = clusterNode.getUserBySession(sessionId);
		// Same as the one-argument version, except that the attribute keys are passed to the
		// constructor of the returned UserInfo.
		return ret == null ? new UserInfo("") : new UserInfo(ret, Optional.empty(), attributes);
	}

	@Override
	public Collection<UserInfo> getUserList() {
		// Returns the node's collection as it is, without building a new list.
		return clusterNode.getUserList();
	}

}
