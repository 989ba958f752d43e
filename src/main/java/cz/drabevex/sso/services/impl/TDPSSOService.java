/*
 * Authenticates users against directory connectors, keeps them in a user registry (cluster-backed
 * when a cluster node is given, local otherwise) and tells registered SSOMonitor observers about
 * logins, logouts, pings, keep-alives and hardware-token changes. Authentication loads attributes,
 * derives token ids and names, then checks the licensed user limit and the auth filters under one
 * lock before adding the user. Lookups by IP can first ping the client. A ping shares one future
 * per IP address, and onPingCompleted, logout or the first caller's timeout completes it.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.sso.cluster.SSOClusterNode;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.services.AuthFilter;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.DynamicGroupService;
import cz.drabevex.sso.services.Event;
import cz.drabevex.sso.services.EventService;
import cz.drabevex.sso.services.SSOMonitor;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.Subnet;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.auth.AuthFailedException;
import cz.drabevex.timeout.TimeoutListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of SSOService interface.
 */
public class TDPSSOService implements SSOService, TimeoutListener<String, UserInfo>{
	
	private static final Logger log = LoggerFactory.getLogger(TDPSSOService.class);

	/**
	 * Every filter must accept a user for authentication to succeed, so an empty list accepts
	 * everyone.
	 */
	private final List<AuthFilter> filters = new ArrayList<>(1);

	/**
	 * Observers are notified in registration order and receive every event this service forwards.
	 */
	private final List<SSOMonitor> observers = new ArrayList<>(2);
	
	/** maximum allowed number of authenticated users */
	private int authenticatedUsersLimit;

	/**
	 * Every lookup, count and update delegates to this registry, which is given this object at
	 * construction.
	 */
	private UserInfoRegistry userReg;

	private final DirectoryConnectorService ldap;

	/**
	 * Holding this lock across the count check and the add keeps two concurrent logins from both
	 * taking the last free slot.
	 */
	private final Object licensingLock = new Object();

	private final EventService eventService;

	/**
	 * A null or empty collection turns client pinging off entirely.
	 */
	private final Collection<Subnet> clientPingSubnets;

	/**
	 * Bounds only the wait of the caller that actually sent the ping.
	 */
	private final int pingTimeoutMS;
	
	/**
	 * Uses a cluster user registry when a cluster node is given, a local one otherwise.
	 */
	public TDPSSOService(SSOClusterNode clusterNode, DirectoryConnectorService ldap, DynamicGroupService dynamicGroupService, EventService eventService, int radiusTimeout, int maxUsers, Collection<Subnet> clientPingSubnets, int pingTimeoutMS) {
		this.authenticatedUsersLimit = maxUsers;
		this.ldap = ldap;
		this.eventService = eventService;
		this.clientPingSubnets= clientPingSubnets;
		this.pingTimeoutMS = pingTimeoutMS;
		
		if (clusterNode == null){
			// Only the local registry gets the radius timeout and dynamic group service; the
			// cluster registry gets just the node.
			this.userReg = new LocalUserInfoRegistry(this, radiusTimeout, dynamicGroupService);
		}
		else{
			this.userReg = new ClusterUserInfoRegistry(clusterNode, this);
		}
	}
	
	/**
	 * Holds at most one outstanding ping future per IP address, shared by every caller waiting on
	 * that client.
	 */
	private final ConcurrentMap<String, CompletableFuture<String>> activePings = new ConcurrentHashMap<String, CompletableFuture<String>>();
	public String pingClient(String ipAddress) {
		CompletableFuture<String> newPing = new CompletableFuture<>();
		// putIfAbsent returns null only to the caller whose future was stored, and only that
		// caller sends the ping.
		CompletableFuture<String> currentPing = activePings.putIfAbsent(ipAddress, newPing);
		boolean newRequest = false;
		if (currentPing == null){
			if (log.isDebugEnabled()){
				log.debug("pinging the client '"+ipAddress+"' - start request, nobody is waiting for response yet");
			}
			currentPing = newPing;
			// The future is registered before the ping goes out, so a completion arriving
			// immediately still finds it. Exceptions thrown by observers here are not wrapped.
			ping(ipAddress);
			newRequest = true;
		}
		try {
			if (log.isDebugEnabled()){
				log.debug("waiting for client '"+ipAddress+"' ping response/disconnected event");
			}
			String result;
			// The caller that sent the ping waits at most pingTimeoutMS; later callers wait with
			// no timeout until onPingCompleted, logout or that caller's timeout completes the
			// shared future.
			if (newRequest){
				try {
					result = currentPing.get(pingTimeoutMS, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					result = "REQUEST TIMEOUT";
					// The two-argument remove drops the mapping only if it still holds this
					// future, so a newer ping for the same IP stays registered.
					activePings.remove(ipAddress, currentPing);
					// Completing with the timeout text releases the other waiters before observers
					// are told to force the client off.
					currentPing.complete(result);
					forceDisconnect(ipAddress);
				}
			}
			else {
				result = currentPing.get();
			}
			
			log.debug("client '"+ipAddress+"' ping completed - "+ result);
			return result;
		} catch (Exception e) {
			// Interruption or any other failure while waiting is rethrown unchecked with the IP in
			// the message.
			throw new AppRuntimeException("Failed to ping client '"+ipAddress+"'! - "+e.getMessage(), e);
		}
	}
	
	@Override
	public void forceDisconnect(String ip) {
		for (SSOMonitor observer : observers) {
			observer.onForceDisconnect(ip);
		}
	}

	@Override
	public void onPingCompleted(String ipAddress, String result){
		// Removing before completing means the next ping to this IP starts a fresh request. An IP
		// with no pending ping is ignored, and completing an already completed future has no
		// effect.
		CompletableFuture<String> currentPing = activePings.remove(ipAddress);
		if (currentPing != null){
			currentPing.complete(result);
		}
	}
	
	/**
	 * Looks up user information by IP address.
	 * Unless noPing is set, a client within the configured ping subnets
	 * is pinged first. Then it forwards call to userReg.getUserInfoByIP.
	 */
	@Override
	public UserInfo getUserInfoByIP(String ipAddress, boolean noPing) {
		if (!noPing && shouldPing(ipAddress)){
			pingClient(ipAddress);
		}
		return userReg.getUserInfoByIP(ipAddress);
	}
	

	private boolean shouldPing(String ipAddress) {
		if (clientPingSubnets != null && !clientPingSubnets.isEmpty()){
			for (Subnet sn : clientPingSubnets) {
				if (sn.isInRange(ipAddress)){
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Looks up user information by IP address.
	 * Unless noPing is set, a client within the configured ping subnets
	 * is pinged first. Then it forwards call to userReg.getUserInfoByIP
	 * with restricted set of attributes.
	 */
	@Override
	public UserInfo getUserInfoByIP(String ipAddress, String[] attributes, boolean noPing) {
		if (!noPing && shouldPing(ipAddress)){
			pingClient(ipAddress);
		}
		return userReg.getUserInfoByIP(ipAddress, attributes);
	}

	/**
	 * Looks up user information by SessionId.
	 * Forwards call to userReg.getUserInfoBySession.
	 */
	@Override
	public UserInfo getUserInfoBySession(String sessionId) {
		return userReg.getUserInfoBySession(sessionId);
	}


	/**
	 * Looks up user information by SessionId.
	 * Forwards call to userReg.getUserInfoBySession
	 * with restricted set of attributes.
	 */
	@Override
	public UserInfo getUserInfoBySession(String sessionId, String[] attributes){
		return userReg.getUserInfoBySession(sessionId, attributes);
	}
	
	@Override
	public List<UserInfo> getUsersByName(String nameRegExFilter) throws ServiceException {
		return userReg.getUsersByName(nameRegExFilter);
	}
	
	@Override
	public List<UserInfo> getUsersByIPNet(String netFilter) throws ServiceException {
		return userReg.getUsersByIPNet(netFilter);
	}	

	@Override
	public int getUserCount(){
		return this.userReg.getUserCount();
	}
	
	/**
	 * Calls userReg's getUserList
	 */
	@Override
	public Collection<UserInfo> getUserList(){
		return this.userReg.getUserList();
	}
	
	/**
	 * Clean up method.
	 */
	@Override
	public void stop() {
		this.userReg.stop();
	}
	
	@Override
	public boolean auth(UserInfo userInfo) throws AuthFailedException {
		boolean ret = false;
		if (log.isDebugEnabled())
			log.debug("authenticate user " + userInfo.toString());

		// The connector is chosen by the connector id carried on the user.
		DirectoryConnector connector = ldap.getConnector(userInfo.getConnectorID());

		// Attributes are read from the directory only when none are set; a DirectoryException is
		// logged and fails the authentication.
		if (userInfo.getAttributes() == null) 
			readAttributes(userInfo, connector);
		
		// Token ids and names are read from the attributes, so these steps must follow the
		// attribute load.
		setTokenIds(userInfo, connector);
		
		setUsername(userInfo, connector);
		
		ret = doAuth(userInfo);
		
		// Observers are notified after the lock is released, and only on success.
		if (ret) {
			for (SSOMonitor observer : this.observers) {
				observer.onAuth(userInfo);
			}
		}
		
		return ret;
	}

	private boolean doAuth(UserInfo userInfo) {
		boolean ret = false;
		// The timestamp is taken before waiting on the lock, so it records when the request
		// arrived.
		long now = System.currentTimeMillis();
		
		synchronized (this.licensingLock) {
			int authenticatedUsers = this.userReg.getUserCount();
			// With a limit of 10, a count of 9 allows the login and a count of 10 rejects it.
			// Filters run only when a slot is free.
			if (authenticatedUsers < this.authenticatedUsersLimit) {
				if (authAccepted(userInfo)) {
					userInfo.setAuthenticatedAt(now);
					this.userReg.add(userInfo);
					ret = true;
				}
				
			} else {
				if (log.isDebugEnabled())
					log.debug("failed to authenticate user -> licensed user limit ("+ this.authenticatedUsersLimit +") exceeded (" + authenticatedUsers + ")");
			}
		}
		return ret;
	}

	private void readAttributes(UserInfo userInfo, DirectoryConnector connector) throws AuthFailedException {
		try {
			userInfo.setAttributes(connector.readAttributes(userInfo.getFDN()));
		} catch (DirectoryException e) {
			log.error("Error reading user attributes " + userInfo.getFDN(), e);
			throw new AuthFailedException("User '"+userInfo.getFDN()+"' - failed to read user attributes!");
		}
	}

	private void setTokenIds(UserInfo userInfo, DirectoryConnector connector) {
		String hwTokenAttribute = connector.getHWTokenAttribute();
		if(hwTokenAttribute != null){
			// The permanent attribute is skipped only when null, while the temporary one is
			// skipped when null or blank.
			userInfo.addHWTokenIds(userInfo.getAttributeValues(hwTokenAttribute));
		}
		String hwTokenTempAttribute = connector.getHwTokenTempAttribute();
		if (StringUtils.isNotBlank(hwTokenTempAttribute)){
			userInfo.addHWTokenIds(userInfo.getAttributeValues(hwTokenTempAttribute));
		}
	}

	private void setUsername(UserInfo userInfo, DirectoryConnector connector) throws AuthFailedException {
		String username;
		// The id is cached as x-userid, so later authentications of the same entry reuse it
		// instead of the connector's id attribute.
		if (!userInfo.getAttributes().containsKey("x-userid")){ // entry is first time authenticated and so we does not know its id attribute value
			username = userInfo.getFirstValue(connector.getUserIdAttribute());
			userInfo.setAttribute("x-userid", username);
		}
		else{
			username = userInfo.getFirstValue("x-userid");
		}
		
		// A missing or blank id fails authentication before any display name is set.
		if (StringUtils.isBlank(username)){
			throw new AuthFailedException("User '"+userInfo.getFDN()+"' - no user id attribute value found!");
		}
		else{
			userInfo.setScreenName(username);
		}
		
		String displayName;
		
		// Display name falls back from fullName to displayName to the screen name, and the result
		// is always stored as x-displayname.
		if (!userInfo.getAttributes().containsKey("x-displayname")){
			displayName = userInfo.getFirstValue("fullName");
			if (StringUtils.isBlank(displayName)){
				displayName = userInfo.getFirstValue("displayName");
			}
			if (StringUtils.isBlank(displayName)){
				displayName = userInfo.getScreenName();
			}
		}
		else{
			displayName = userInfo.getFirstValue("x-displayname");
		}
		userInfo.setAttribute("x-displayname", displayName);
	}

	private boolean authAccepted(UserInfo user) {
		boolean ret = true;
		for (AuthFilter filter : this.filters) {
			// The non-short-circuit &= means every filter still runs after one has rejected the
			// user.
			ret &= filter.accept(user);
		}
		return ret;
	}

	@Override
	public void logout(UserInfo userInfo, String reason) {
		// A null result means the user was not registered, so no ping is released and no observer
		// is told.
		UserInfo removed = this.userReg.remove(userInfo);
		if (removed != null) {
			// A waiting ping for this IP is completed with the logout reason as its result.
			if (removed.isUniqueIP()){ // release client PING waiting request
				onPingCompleted(userInfo.getIpAddress(), reason);
			}
			for (SSOMonitor observer : this.observers) {
				observer.onLogout(removed);
			}
		}
	}
	
	@Override
	public void keepAlive(String ip) {
		for (SSOMonitor observer : this.observers) {
			observer.onKeepAlive(ip);
		}
	}

	@Override
	public void ping(String ip) {
		for (SSOMonitor observer : this.observers) {
			observer.onPing(ip);
		}
	}

	@Override
	public boolean keepAlive(String ip, String connectorId, String loginName) {
		// Observers hear of the keep-alive only when the registry accepts it for this IP,
		// connector and login name.
		if (this.userReg.keepalive(ip, connectorId, loginName)) {
			keepAlive(ip);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void addObserver(SSOMonitor observer) {
		if (observer != null)
			this.observers.add(observer);
		else
			log.warn("Trying to register null SSOMonitor!");
	}

	@Override
	public void addAuthFilter(AuthFilter filter) {
		if (filter != null)
			this.filters.add(filter);
		else
			log.warn("Trying to register null AuthFilter!");
	}

	@Override
	public void onRemoved(String key, UserInfo userInfo) {
		// Observers get the same onLogout notice as an explicit logout, but no pending ping is
		// released and the key is not consulted.
		for (SSOMonitor observer : this.observers) {
			observer.onLogout(userInfo);
		}
	}

	public void setMaxUsers(int licenseCount) {
		// The new limit applies from the next authentication and removes no user already logged
		// in.
		this.authenticatedUsersLimit  = licenseCount;
	}

	@Override
	public boolean updateHWTokenInfo(String ipAddress, String tokenId) {
		
		// A null from the registry means no matching user, which returns false and notifies
		// nobody.
		UserInfo userInfo = userReg.updateHWTokenInfo(ipAddress, tokenId);
		boolean present = hwTokenInfoUpdated(userInfo);
		return present;
	}

	private boolean hwTokenInfoUpdated(UserInfo userInfo) {
		boolean present = false;
		if (userInfo != null){
			// The result reports whether a hardware token is currently present, not merely whether
			// the update happened.
			present = userInfo.isHwTokenPresent();
			for (SSOMonitor observer : observers) {
				observer.onHWTokenInfoUpdated(userInfo);
			}
		}
		return present;
	}

	@Override
	public boolean updateSessionHWTokenInfo(String sessionId, String tokenId) {
		UserInfo userInfo = userReg.updateSessionHWTokenInfo(sessionId, tokenId);
		boolean present = hwTokenInfoUpdated(userInfo);
		return present;
	}

	@Override
	public boolean checkHWToken(String sessionId, String tokenId) {
		return userReg.checkHWToken(sessionId, tokenId);
	}

	@Override
	public void onHWTokenMonitor(String ipAddress, String tokenId) {
		// The token id is sent as a hwtoken event addressed to the browser channel of that IP.
		eventService.send("browser@"+ipAddress, new Event("hwtoken", tokenId));
	}

	@Override
	public void onDynamicGroupChanged(UserInfo user, Optional<DynamicGroup> dynamicGroup) {
		// The optional group is passed through unchanged, so observers receive it empty when it is
		// empty.
		for (SSOMonitor observer : observers) {
			observer.onDynamicGroupChanged(user, dynamicGroup);
		}
	}
}
