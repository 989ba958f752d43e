/*
 * Listener called with an id when a connection opens and when it closes.
 */
package cz.drabevex.sso.services;

public interface ConnectionMonitor {
	void onConnect(String id);
	
	void onDisconnect(String id);
}
