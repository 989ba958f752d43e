/*
 * Timer task that runs the registry's timeout sweep. Exceptions are caught and logged so that a
 * failing sweep does not kill the Timer thread and stop later runs.
 */
package cz.drabevex.sso.services.impl.comm;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionTimeoutTask extends TimerTask {
	
	private static final Logger log = LoggerFactory.getLogger(ConnectionTimeoutTask.class);
	
	private final ConnectionRegistryServiceImpl connectionRegistry;
	
	public ConnectionTimeoutTask(ConnectionRegistryServiceImpl connectionRegistry) {
		this.connectionRegistry = connectionRegistry;
	}

	@Override
	public void run() {
		try {
			connectionRegistry.timeout();
		} catch (Exception e) {
			log.error("ConnectionTimeoutTask error: ", e);
		}
	}

}
