/*
 * Logs at info level each member that joins or leaves the cluster, identified by the toString of
 * its socket address. Hazelcast calls these methods on membership changes once the class is
 * registered as a listener, as ClusterNode does by name.
 */
package cz.drabevex.hazelcast;

import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple logging {@link MembershipListener} implementation for logging node join/leave events into 
 * application log.
 * 
 */
public class MembershipChangeLogger implements MembershipListener {

	private static final Logger log = LoggerFactory.getLogger(MembershipChangeLogger.class);
	
	@Override
	public void memberAdded(MembershipEvent membershipEvent) {
		log.info("cluster: member " + membershipEvent.getMember().getInetSocketAddress().toString() + " joined cluster");
	}

	@Override
	public void memberRemoved(MembershipEvent membershipEvent) {
		log.info("cluster: member " + membershipEvent.getMember().getInetSocketAddress().toString() + " has left cluster");		
	}
}
