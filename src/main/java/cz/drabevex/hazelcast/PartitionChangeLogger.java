package cz.drabevex.hazelcast;

import com.hazelcast.impl.partition.PartitionListener;
import com.hazelcast.impl.partition.PartitionReplicaChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple logging partition change listener implementation for logging Hazelcast partition events into 
 * application log.
 * 
 */
public class PartitionChangeLogger implements PartitionListener {

	private static final Logger	log	= LoggerFactory.getLogger(PartitionChangeLogger.class);

	@Override
	public void replicaChanged(PartitionReplicaChangeEvent event) {
		// Logs one line per replica change. Unlike the other loggers, ClusterNode.start does not
		// register this one.
		log.info("cluster: replica of partition " + event.getPartitionId() + " oldAddress: " + event.getOldAddress() + " newAddress: " + event.getNewAddress());
	}
}
