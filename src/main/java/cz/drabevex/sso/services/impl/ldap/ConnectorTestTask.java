/*
 * Runs one offline-server test of a single directory connector, so it can be scheduled repeatedly.
 * Each run collects results into a new message list that is dropped afterwards; failures are only
 * logged.
 */
package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.services.DirectoryConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConnectorTestTask implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(ConnectorTestTask.class);
	
	private final DirectoryConnector connector;
	
	ConnectorTestTask(DirectoryConnector connector) {
		this.connector = connector;
	}

	@Override
	public void run() {
		Messages msgs = new Messages();
		// An exception thrown out of run would cancel all later runs of this task.
		try {
			connector.testOfflineServers(msgs);
		} catch (RuntimeException e) {
			log.error("testing offline servers of connector '" + connector.getID() + "' failed", e);
		}
	}

}
