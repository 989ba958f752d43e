/*
 * Contract of the single sign-on service: finding users by IP address, session, name or network,
 * authenticating and logging out, keep-alives, hardware-token updates and checks, dynamic group
 * changes, ping results, forced disconnects, auth filters, monitoring observers, user counts and
 * shutdown.
 */
package cz.drabevex.sso.services;

import cz.drabevex.sso.services.auth.AuthFailedException;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface SSOService {
	
	UserInfo getUserInfoByIP(String ip, boolean create);
	UserInfo getUserInfoByIP(String ip, String [] groups, boolean create);
	UserInfo getUserInfoBySession(String sessionId);
	UserInfo getUserInfoBySession(String sessionId, String [] chachedGroups);
	/**
	 * Both list lookups report failure through ServiceException, whose error code tells the kind
	 * of failure.
	 */
	List<UserInfo> getUsersByName(String username) throws ServiceException;
	List<UserInfo> getUsersByIPNet(String net) throws ServiceException;

	// configuration
	void addAuthFilter(AuthFilter f);
	
	// monitoring
	void addObserver(SSOMonitor monitor);

	// stats 
	int getUserCount();

	// lifetime
	void stop();
	
	// actions
	boolean auth(UserInfo userInfo) throws AuthFailedException;
	void logout(UserInfo userInfo, String reason);
	void keepAlive(String ip);
	void ping(String string);
	
	boolean keepAlive(String ip, String sessionId, String tokenInfo);
	boolean updateHWTokenInfo(String string, String tokenInfo);
	boolean updateSessionHWTokenInfo(String sessionId, String tokenInfo);
	boolean checkHWToken(String ip, String token);
	void onHWTokenMonitor(String ip, String sessionId);
	void onDynamicGroupChanged(UserInfo userInfo, Optional<DynamicGroup> dynamicGroup);
	Collection<UserInfo> getUserList();
	void onPingCompleted(String ip, String log);
	
	void forceDisconnect(String ip);
    

}
