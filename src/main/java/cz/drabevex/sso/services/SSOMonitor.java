package cz.drabevex.sso.services;

import java.util.Optional;

/**
 * monitor callbacks notified about server client events.
 */
public interface SSOMonitor {
	/** called when a client has authenticated */
	void onAuth(UserInfo userInfo);
	/** called when a client has logged out */
	void onLogout(UserInfo userInfo);
	/** called when a client has been disconnected forcibly */
	void onForceDisconnect(String user);
	/** called on a keep-alive from an existing client */
	void onKeepAlive(String login);
	/** called when a ping is received from an existing client */
	void onPing(String login);
	/** called when HW token info is updated for an existing client */
	void onHWTokenInfoUpdated(UserInfo userInfo);
	/** called when dynamic group of an existing client changes */
	void onDynamicGroupChanged(UserInfo userInfo, Optional<DynamicGroup> dynGroup);
}
