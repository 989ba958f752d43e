package cz.drabevex.hazelcast;

import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple logging {@link LifecycleListener} implementation for logging lifecycle states of Hazelcast instance
 * into application log.
 * 
 */
public class LifecycleLogger implements LifecycleListener {

	/**
	 * Registered by name in ClusterNode.start; name and no-argument constructor must stay.
	 */
	private static final Logger log = LoggerFactory.getLogger(LifecycleLogger.class);

	@Override
	public void stateChanged(LifecycleEvent event) {
		// Logs the state name only, e.g. STARTED.
		log.info("cluster: " + event.getState().name());
	}

}
