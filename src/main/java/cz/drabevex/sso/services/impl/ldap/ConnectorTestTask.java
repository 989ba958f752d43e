/*
 * Wraps one connector so a scheduler can run its offline-server check; each run gets a fresh
 * Messages object, which is dropped once the check returns.
 */
package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.services.DirectoryConnector;

class ConnectorTestTask implements Runnable {
	
	private final DirectoryConnector connector;
	
	ConnectorTestTask(DirectoryConnector connector) {
		this.connector = connector;
	}

	@Override
	public void run() {
		Messages msgs = new Messages();
		connector.testOfflineServers(msgs);
	}

}
