/*
 * Wraps one Hazelcast member: configuration methods edit a single Config, start() builds the
 * instance from it, registers three logging listeners by class name and calls the onStart hook,
 * and stop() shuts the instance down. The first network-related call switches joining from
 * multicast to a fixed TCP/IP member list. Symmetric encryption uses the caller's algorithm and
 * secret with a fixed salt and iteration count, after a static field in Hazelcast's CipherHelper
 * is cleared by reflection.
 */
package cz.drabevex.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.Interfaces;
import com.hazelcast.config.Join;
import com.hazelcast.config.ListenerConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SymmetricEncryptionConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.nio.Address;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a node of cluster.
 * 
 */
public class ClusterNode {

	private static final Logger	log						= LoggerFactory.getLogger(ClusterNode.class);
	
	/**
	 * With CONST_SALT, this goes into every SymmetricEncryptionConfig built here, so only
	 * algorithm and password differ between nodes.
	 */
	private static final int CONST_ITERATION_COUNT   = 19;
	private static final String CONST_SALT            = "64648984616465498879856431354984300897";
	
	private final Config		cfg						= new Config();

	private HazelcastInstance	inst;

	private NetworkConfig		networkConfig;

	public boolean start() {		
		cfg.setProperty("hazelcast.logging.type", "slf4j");
		cfg.addListenerConfig(new ListenerConfig("cz.drabevex.hazelcast.LifecycleLogger"));
		cfg.addListenerConfig(new ListenerConfig("cz.drabevex.hazelcast.InstanceChangeLogger"));
		cfg.addListenerConfig(new ListenerConfig("cz.drabevex.hazelcast.MembershipChangeLogger"));
		inst = Hazelcast.newHazelcastInstance(cfg);
		onStart(inst);
		return true;
	}

	/**
	 * Requires start() to have run first; before that inst is null.
	 */
	public void stop() {
		inst.getLifecycleService().shutdown();
	}

	protected void onStart(HazelcastInstance instance) {	
	}

	protected void addPeer(String node) {
		NetworkConfig netCfg = getNetworkConfig();
		Join join = netCfg.getJoin();

		// A bare host such as "node1" goes to addMember and "node1:5701" becomes an Address. Input
		// that splits into three or more parts, such as an IPv6 literal, matches neither branch
		// and is dropped without a log entry.
		String[] addr = node.split(":");
		if (addr.length == 1) {
		    join.getTcpIpConfig().addMember(node);
		} else if (addr.length == 2) {					
			// A non-numeric port or an unresolvable host is logged and the peer skipped; no
			// exception reaches the caller.
			try {
				join.getTcpIpConfig().addAddress(new Address(addr[0], Integer.parseInt(addr[1])));
			} catch (NumberFormatException e) {
				log.error("Error joining cluster", e);
			} catch (UnknownHostException e) {
				log.error("Error joining cluster", e);
			}
		}
	}

	/**
	 * Lazily fetches the network config, and the first call also turns multicast off and TCP/IP
	 * joining on, so every peer or interface setter works in that mode.
	 */
	private NetworkConfig getNetworkConfig() {
		if (networkConfig == null) {
			networkConfig = cfg.getNetworkConfig();
			Join join = networkConfig.getJoin();
			join.getMulticastConfig().setEnabled(false);
			join.getTcpIpConfig().setEnabled(true);
		}
		return networkConfig;
	}

	/**
	 * Clears the FINAL bit in the Field object's own modifiers so that set() can write the field;
	 * the null receiver limits this to static fields.
	 */
	public void setFinalStatic(Field field, Object newValue) throws Exception {
		field.setAccessible(true);

		Field modifiersField = Field.class.getDeclaredField("modifiers") ;
		modifiersField.setAccessible(true);
		modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
		field.set(null, newValue);
	}

	public void enableSymmetricEncryption(String algorithm,String sharedSecret) {		
		// Called only to initialise networkConfig, which would otherwise still be null when the
		// encryption config is stored below.
		getNetworkConfig();
		resetCipherHelper();
		SymmetricEncryptionConfig sec = new SymmetricEncryptionConfig()
		.setAlgorithm(algorithm)
		.setPassword(sharedSecret)
		.setSalt(CONST_SALT)
		.setIterationCount(CONST_ITERATION_COUNT)
		.setEnabled(true);		
		networkConfig.setSymmetricEncryptionConfig(sec);


	}	

	public void resetCipherHelper() {
		Class<?> helperClass = null;
		try {
			helperClass = Class.forName("com.hazelcast.nio.CipherHelper");
			if (helperClass != null) {
				setFinalStatic(helperClass.getDeclaredField("symmetricCipherBuilder"), null);
			}
		} catch (Exception e) {
			log.error("Error resetting hazelcast CipherHelper (possilby failed to change encryption parameters): " + e.getMessage(), e);
		}		
	}

	protected void addInterface(String ip, int port) {
		NetworkConfig net = getNetworkConfig();
		// Every call sets the single node-wide port, so the last call's port wins; with
		// auto-increment off, the node binds only that port.
		net.setPort(port);
		net.setPortAutoIncrement(false);
		net.setReuseAddress(true);

		Interfaces interfaces = net.getInterfaces();
		interfaces.setEnabled(true).addInterface(ip);
	}

	protected void addMap(MapConfig mapCfg) {
		cfg.addMapConfig(mapCfg);
	}

	public HazelcastInstance getInst() {
		return inst;
	}
}
