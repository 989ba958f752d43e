package cz.drabevex.hazelcast;

import com.hazelcast.core.InstanceEvent;
import com.hazelcast.core.InstanceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple logging {@link InstanceListener} implementation for logging changes in Hazelcast instances (topics, queues, etc.) 
 * into application log.
 * 
 */
public class InstanceChangeLogger implements InstanceListener {

	/**
	 * ClusterNode.start registers this class by name, so its package, name and no-argument
	 * constructor must stay.
	 */
	private static final Logger	log	= LoggerFactory.getLogger(InstanceChangeLogger.class);

	@Override
	public void instanceCreated(InstanceEvent event) {
		log.info("cluster: created nstance of " + event.getInstance().toString());
	}

	@Override
	public void instanceDestroyed(InstanceEvent event) {
		log.info("cluster: destroyed instance of " + event.getInstance().toString());
	}
}
