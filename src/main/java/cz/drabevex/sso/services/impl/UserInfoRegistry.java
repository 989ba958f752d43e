/*
 * Declares the operations of a registry of UserInfo entries. Entries can be looked up by IP
 * address, session id, screen name or IP network, with overloads taking a sidSet. Entries can also
 * be added and removed, kept alive, counted and listed, and have their hardware-token data updated
 * or checked.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.UserInfo;

import java.util.Collection;
import java.util.List;

public interface UserInfoRegistry {	
	UserInfo getUserInfoByIP(String ipAddress);

	UserInfo getUserInfoByIP(String ipAddress, String[] sidSet);
	
	UserInfo getUserInfoBySession(String jSessionId);

	UserInfo getUserInfoBySession(String jSessionId, String[] sidSet);
	
	List<UserInfo> getUsersByName(String q) throws ServiceException;	
	
	List<UserInfo> getUsersByIPNet(String net) throws ServiceException;
	
	// user operations
	void stop();

	void add(UserInfo user);

	UserInfo remove(UserInfo user);

	boolean keepalive(String ipAddress, String screenName, String appName);

	int getUserCount();

	UserInfo updateHWTokenInfo(String screenName, String hwsn);

	UserInfo updateSessionHWTokenInfo(String sessionId, String hwsn);
	
	// return true if user is valid
	boolean checkHWToken(String screenName, String hwsn); 
		
	Collection<UserInfo> getUserList();

}
