/*
 * Starts two Hazelcast members in one JVM, on ports 5900 and 5901, each built by configure to find
 * the other over TCP/IP at one address. It rewrites a key through the first member's testMap,
 * reads it through the second, reads again after a long pause under the two-second time to live,
 * then shuts both down.
 */
package cz.drabevex.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.Join;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.nio.Address;

import java.net.UnknownHostException;

public class Test {
	// interface and peer address; -Dtest.address=127.0.0.1 runs both members on this machine
	private final String address = System.getProperty("test.address", "172.22.14.2");

	void test() {		
		int port = 5900;
		int port2 = 5901;
		Config cfg = configure(port);
		Config cfg2 = configure(port2);

		//start instances
		HazelcastInstance inst = Hazelcast.newHazelcastInstance(cfg); 
		HazelcastInstance inst2 = Hazelcast.newHazelcastInstance(cfg2);

		IMap<String,String> test  = inst.getMap("testMap");
		IMap<String,String> test2 = inst2.getMap("testMap");

		trySleep(1000);
		test.put("11","1234123");

		// Rewrites the key once a second for ten seconds, more often than the two-second time to
		// live.
		for(int i=0;i<10;i++) {
			trySleep(1000);
			test.put("11","1234123_"+i);
		}
		
		System.out.println("res: "+test2.getMapEntry("11").isValid());
		String res = test2.get("11");
		System.out.println(res);
		
		// Ten seconds with no writes is five times the time to live, so this read can find the
		// entry gone.
		trySleep(10000);
		res = test2.get("11");
		System.out.println(res);
		
		inst.getLifecycleService().shutdown();
		inst2.getLifecycleService().shutdown();
	}
	
	public Config configure(int port) {
		Config cfg = new Config();

		NetworkConfig network = cfg.getNetworkConfig();
		network.setPort(port);
		// Each member must bind exactly its given port, since the join list below names only 5900
		// and 5901.
		network.setPortAutoIncrement(false);		
		Join join = network.getJoin();
		join.getMulticastConfig().setEnabled(false);

		try {
			join.getTcpIpConfig()
					.addAddress(new Address(address, 5900))
					.addAddress(new Address(address, 5901))
					.setEnabled(true);
		} catch (UnknownHostException e) {
			// On failure the trace is printed and setEnabled is never reached, so the config comes
			// back without TCP/IP join.
			e.printStackTrace();
		}

		network.getInterfaces().setEnabled(true).addInterface(address);		

		MapConfig mapCfg = new MapConfig(); 	
		mapCfg.setName("testMap");   	
		mapCfg.setBackupCount(1); 	
		mapCfg.getMaxSizeConfig().setSize(10000); 	
		mapCfg.setTimeToLiveSeconds(2); 	
		cfg.addMapConfig(mapCfg); 

		return cfg;
	}
	
	public void trySleep(long interval) {
		try {
			Thread.sleep(interval);
		} catch (InterruptedException e) {			
		}
	}

	public static void main(String[] args) {
		new Test().test();
	}	
}
