/*
 * Keeps the live client connections indexed by session id and, for clients with a unique IP, also
 * by IP address, and links them to the SSO service. Connections enter through add and leave
 * through remove, the timer-driven timeout sweep, replacement by a newer connection from the same
 * IP, or a forced disconnect. These exit paths call onRemoved, which logs the user out of the SSO
 * service and notifies observers. SSO events such as RADIUS auth and logout, pings and dynamic
 * group changes are routed back to matching connections by IP lookup, user DN or hostname. The
 * timeout sweep runs only after start and stops with stop.
 */
package cz.drabevex.sso.services.impl.comm;

import cz.drabevex.sso.services.AuthFilter;
import cz.drabevex.sso.services.ConnectionMonitor;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.SSOMonitor;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;
import cz.drabevex.sso.services.YellowMessageInfo;
import cz.drabevex.sso.services.YellowMessageTransport;
import cz.drabevex.sso.services.auth.AuthFailedException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.jboss.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionRegistryServiceImpl implements ConnectionRegistryService, YellowMessageTransport, SSOMonitor, AuthFilter {
	private static final Logger log = LoggerFactory.getLogger(ConnectionRegistryServiceImpl.class);

	private static final int INITIAL_CONNECTION_HASH_SIZE = 4095;
	
	/**
	 * Holds only connections with a unique IP, at most one per address; in add a newer connection
	 * replaces the older one.
	 */
	private final ConcurrentMap<String, ClientConnection> ipToConn = new ConcurrentHashMap<>(INITIAL_CONNECTION_HASH_SIZE);
	/**
	 * Holds every added connection, and is the set counted by getConnectionCount and listed by
	 * getConnectionList and sendMessage.
	 */
	private final ConcurrentMap<String, ClientConnection> sessionToConn = new ConcurrentHashMap<>(INITIAL_CONNECTION_HASH_SIZE);
	private Timer timeoutTimer;
	/**
	 * When true, each sweep pings every connection that is not timing out, not only those with
	 * ping enabled.
	 */
	private boolean pingAllClients = false;

	private final SSOService ssoService;
	private final List<ConnectionMonitor> observers = new ArrayList<>();
	
	public ConnectionRegistryServiceImpl(SSOService ssoService) {
		this.ssoService = ssoService;
	}
	
	/**
	 * Calling it again replaces the running timer, so any previous schedule is cancelled first.
	 */
	public void start(long connectionTimeoutSeconds, boolean pingAll) {
		this.pingAllClients = pingAll;
		if (log.isDebugEnabled()) {
			log.debug("starting connection registry refresh (every " + connectionTimeoutSeconds + " seconds)");
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		timeoutTimer = new Timer();
		// Delay and period are in milliseconds at half the timeout: with 60 seconds the sweep
		// first runs after 30000 ms and then every 30000 ms.
		timeoutTimer.schedule(new ConnectionTimeoutTask(this), connectionTimeoutSeconds * 500, connectionTimeoutSeconds * 500);
	}

	@Override
	public void add(ClientConnection conn) {
		// Every connection is indexed by session; only unique-IP connections also enter the IP map
		// and trigger observer notifications.
		sessionToConn.put(conn.getSessionId(), conn);
		if (conn.hasUniqueIP()) {
			ClientConnection existingConn = ipToConn.put(conn.getIPAddress(), conn);
			if (existingConn != null) {
				if (log.isDebugEnabled()) {
					log.debug("new client connected from " + conn.getIPAddress() + ", removing existing connection (broken connection, or two clients on same IP?)");
				}
				// The old connection's user is logged out and observers are notified before it is
				// told to stop. It is dropped from sessionToConn here, so a later remove does nothing more.
				sessionToConn.remove(existingConn.getSessionId(), existingConn);
				onRemoved(existingConn, "STOPPED");
				existingConn.send("STOP Another client connected from the same IP address (not allowed)!").addListener(ChannelFutureListener.CLOSE);
			} else if (log.isTraceEnabled()) {
				log.trace("no existing connection form " + conn.getIPAddress());
			}
			for(ConnectionMonitor observer : observers) {
				observer.onConnect(conn.getIPAddress());
			}
		}
	}

	@Override 
	public void remove(ClientConnection conn, String reason) {
		if (conn.hasUniqueIP()) {
			// The two-argument remove deletes the IP entry only if it still points at this
			// connection, so a newer connection from the same IP stays registered.
			ipToConn.remove(conn.getIPAddress(), conn);
		}
		// This succeeds only if this exact connection is still mapped, so a duplicate remove, or
		// one for a connection already replaced in add, does not log the user out twice.
		boolean removed = sessionToConn.remove(conn.getSessionId(), conn);
		if (removed) {
			onRemoved(conn, reason);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("trying to remove unknown connection: " + conn);
			}
		}
	}

	/**
	 * Shared tail of the removal paths: the user is logged out first, then observers are told only
	 * for unique-IP connections, matching the onConnect calls in add.
	 */
	private void onRemoved(ClientConnection conn, String reason) {
		if (log.isDebugEnabled()) {
			log.debug("removed connection: " + conn);
		}
		logoutUser(conn, reason);
		if (conn.hasUniqueIP()) {
			for(ConnectionMonitor observer : observers) {
				observer.onDisconnect(conn.getIPAddress());
			}
		}
	}
	
	private void logoutUser(ClientConnection conn, String reason) {
		String userID = conn.getUserFDN();
		// A connection that never logged in has no FDN, so nothing is sent to the SSO service.
		if (userID != null) {
			ssoService.logout(conn.getUserInfo(), reason);
		}
	}

	@Override
	public UserInfo login(ClientConnection conn, String userFDN) throws AuthFailedException {
		boolean ret = false;
		if (log.isDebugEnabled()) {
			log.debug(conn + ":setting user " + userFDN);
		}
		// The FDN is set on the connection regardless of the auth result; a rejected user yields
		// null rather than an exception from this method.
		conn.setUserFDN(userFDN);
		UserInfo userInfo = conn.getUserInfo();
		ret = ssoService.auth(userInfo);
		if (ret) {
			return userInfo;
		} else {
			return null;
		}
	}
	
	private ClientConnection getConnByIP(String ipAddress) {
		return ipToConn.get(ipAddress);
	}

	@Override
	public List<UserInfo> getConnectionList() {
	
		List<UserInfo> cList = new ArrayList<>(sessionToConn.size());
		for(Map.Entry<String, ClientConnection> entry : sessionToConn.entrySet()) {
			cList.add(entry.getValue().getUserInfo());
		}
		return cList;
	}

	public int getConnectionCount() {
		return sessionToConn.size();
	}

	public void stop() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * Called by the timer task. Only connections in the IP map are swept; expiring ones are
	 * collected in a first pass and removed in a second.
	 */
	void timeout() {
		List<ClientConnection> timeoutConnections = new LinkedList<>();
		for(Map.Entry<String, ClientConnection> entry : ipToConn.entrySet()) {
			ClientConnection conn = entry.getValue();
			if (conn.shouldTimeout()) {
				timeoutConnections.add(conn);
			} else if (pingAllClients || conn.isPingEnabled()) {
				// Pinging a live client also refreshes the SSO keepalive for its IP.
				onConnKeepAlive(conn.getIdStr(), conn.getIPAddress()); // client is online ping: update timestamp
				conn.send("NOOP");
			}
		}
		if (log.isDebugEnabled() && !timeoutConnections.isEmpty()) {
			log.debug("removing " + timeoutConnections.size() + " expired connection(s)");
		}
		for(ClientConnection conn : timeoutConnections) {
			// Only connections whose own timeout() returns true are removed, with reason TIMEOUT.
			if (conn.timeout()) {
				if (log.isDebugEnabled()) {
					log.debug("removing expired connection: " + conn.getId() + " from " + conn.getIPAddress());
				}
				remove(conn, "TIMEOUT");
			}
		}
	}

	@Override
	public void logout(ClientConnection conn) {
		logoutUser(conn, "LOGOUT");
	}
	
	@Override
	public void onConnKeepAlive(String connId, String ipAddress) {
		if (log.isDebugEnabled()) {
			log.debug("keepalive received on connection " + connId + " " + ipAddress);
		}
		ssoService.keepAlive(ipAddress);
	}
	
	public void addObserver(ConnectionMonitor observer) {
		this.observers.add(observer);
	}

	@Override
	public void sendMessage(YellowMessageInfo msgInfo) {
		for(Map.Entry<String, ClientConnection> entry : sessionToConn.entrySet()) {
			ClientConnection conn = entry.getValue();
			String userFDN = conn.getUserFDN();
			if (conn.hasUniqueIP()) {
				if (msgInfo.isForHost(conn.getIPAddress()) || (userFDN != null && msgInfo.isForUser(userFDN))) {
					conn.sendMessage(msgInfo);
				}
			} else if (userFDN != null && msgInfo.isForUser(userFDN)) {
				conn.sendMessage(msgInfo);
			}
		}
	}

	@Override
	public boolean accept(UserInfo user) {
		boolean ret = true;
		if (UserUtils.isRadiusAuthenticated(user)) {
			// if already authenticated, but not by RADIUS, reject the new user
			ClientConnection conn = getConnByIP(user.getIpAddress());
			if (conn != null && conn.getUserFDN() != null && !UserUtils.isRadiusAuthenticated(conn.getUserInfo())) {
				if (log.isDebugEnabled()) {
					log.debug("non-RADIUS client already authenticated on: " + user.getIpAddress() + " -> will not reauthenticate");
				}
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public void onAuth(UserInfo user) {
		if (UserUtils.isRadiusAuthenticated(user)) {
			ClientConnection conn = getConnByIP(user.getIpAddress());
			if (conn == null) {
				if (log.isDebugEnabled()) {
					log.debug(user.getIpAddress() + ": No client connection " + " -> will not authenticate client");
				}
			} else if (!conn.isRadiusAuthEnabled()) {
				if (log.isDebugEnabled()) {
					log.debug(user.getIpAddress() + ": RADIUS auth not enabled for client configuration " + conn.getClientConfig().getInstanceID() + " -> will not authenticate client");
				}
			} else {
				conn.auth(user, "RADIUS");
			}
		}
	}

	@Override
	public void onLogout(UserInfo user) {
		if (UserUtils.isRadiusAuthenticated(user)) {
			ClientConnection conn = getConnByIP(user.getIpAddress());
			if (conn != null && conn.getUserFDN() != null && conn.isRadiusAuthEnabled()) {
				
				conn.logout();
				
			}
		}
	}

	@Override
	public void onKeepAlive(String ip) {
	}

	@Override
	public void onPing(String ip) {
		ClientConnection conn = getConnByIP(ip);
		if (conn != null) {
			if (!conn.sendPing()) {
				onPingCompleted(ip, "UNAUTHENTICATED");
			}
		} else {
			onPingCompleted(ip, "DISCONNECTED");
		}
	}

	@Override
	public void onHWTokenInfoUpdated(UserInfo user) {
	}
	
	@Override
	public void onDynamicGroupChanged(Set<String> userDns, Optional<DynamicGroup> dynamicGroup) {
		for(Map.Entry<String, ClientConnection> entry : ipToConn.entrySet()) {
			ClientConnection conn = entry.getValue();
			String connUserDn = conn.getUserFDN();
			if (connUserDn != null && userDns.contains(connUserDn)) {
				conn.onDynamicGroupChanged(dynamicGroup);	
			}
		}
	}
	
	@Override
	public void onDynamicGroupChanged(Pattern hostnamePattern, Optional<DynamicGroup> dynamicGroup) {
		for(Map.Entry<String, ClientConnection> entry : ipToConn.entrySet()) {
			ClientConnection conn = entry.getValue();
			String hostname = conn.getClientInfo().getClientHostname();
			if (hostname != null && hostnamePattern.matcher(hostname).matches()) {
				conn.onDynamicGroupChanged(dynamicGroup);	
			}
		}
	}

	@Override
	public void onDynamicGroupChanged(UserInfo user, Optional<DynamicGroup> dynamicGroup) {
	}
	

	@Override
	public void onPingCompleted(String ipAddress, String result) {
        ssoService.onPingCompleted(ipAddress, result);
	}

	@Override
	public void onForceDisconnect(String ip) {
		ClientConnection conn = getConnByIP(ip);
		if (conn != null) {
			onRemoved(conn, "FORCED");
			conn.close();
		}
	}
}
