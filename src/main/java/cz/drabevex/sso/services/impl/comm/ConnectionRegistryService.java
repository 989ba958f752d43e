/*
 * Registry of client connections that adds and removes them, logs users in and out on them, relays
 * keepalives and ping results, lists connected users and receives dynamic group changes.
 */
package cz.drabevex.sso.services.impl.comm;

import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.auth.AuthFailedException;
import cz.drabevex.sso.services.dynamicgroups.DynamicGroupMonitor;

import java.util.List;

public interface ConnectionRegistryService extends DynamicGroupMonitor {

	void add(ClientConnection conn);

	void remove(ClientConnection conn, String reason);

	void logout(ClientConnection conn);

	UserInfo login(ClientConnection conn, String userFDN)
			throws AuthFailedException;
	
	void stop();

	void onConnKeepAlive(String id, String ipAddress);

	List<UserInfo> getConnectionList();

	void onPingCompleted(String ip, String pingResultStatus);

}
