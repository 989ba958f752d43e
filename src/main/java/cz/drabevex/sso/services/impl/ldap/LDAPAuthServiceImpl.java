/*
 * Keeps a registry of LDAP connectors and runs a periodic background test for each one added.
 * Connectors are held twice: in a list that keeps insertion order, used for diagnostics and
 * listing, and in a map keyed by lower-cased ID, used for lookup. All test tasks share one
 * scheduler until stop shuts it down.
 */
package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.services.LDAPAuthService;
import cz.drabevex.sso.services.LDAPConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPAuthServiceImpl implements LDAPAuthService{
	  private static final Logger log = LoggerFactory.getLogger(LDAPAuthServiceImpl.class);	
		private List<LDAPConnector> connectors = new ArrayList<LDAPConnector>(1);
		/**
		 * Lower-cased keys make lookup case-insensitive, so two IDs differing only in case share
		 * one map entry (the later wins) while both stay in the list.
		 */
		private Map<String, LDAPConnector> connectorMap = new TreeMap<String, LDAPConnector>(); 
		private ScheduledExecutorService scheduler =  Executors.newScheduledThreadPool(3);
		private final int connectorTestIntervalSeconds;
		
		public LDAPAuthServiceImpl(int connectorTestIntervalSeconds){
			this.connectorTestIntervalSeconds = connectorTestIntervalSeconds;
		}
		
		public void init(){
			connectors.clear();
			connectorMap.clear();
		}
		
		@Override
		public void addConnector(LDAPConnector lcp){
			connectors.add(lcp);
			connectorMap.put(lcp.getID().toLowerCase(), lcp);
			// The first test runs one interval after adding, then each interval after the previous
			// run ends; a zero or negative interval makes scheduleWithFixedDelay throw
			// IllegalArgumentException.
			scheduler.scheduleWithFixedDelay(new ConnectorTestTask(lcp), connectorTestIntervalSeconds, connectorTestIntervalSeconds, TimeUnit.SECONDS);
		}
		
		@Override
		public LDAPConnector getConnector(String connectorID){
			// Returns null for an unknown ID and throws NullPointerException for a null one.
			return connectorMap.get(connectorID.toLowerCase());
		}
		
		
		public void diagnose(String target, Messages msgs){
			if (log.isDebugEnabled()){
				log.debug("running connector diagnostics for '" + target + "'");
			}
			for (LDAPConnector connector : connectors){
				// A null target diagnoses every connector; otherwise only the one whose
				// "connector/" plus ID equals it exactly, case included.
				if (target != null){
					if (!target.equals("connector/" +connector.getID())){
						//this is not the target
						continue;
					}
				}
				if (connector.isEnabled()){
					connector.diagnose(msgs);
				}else{
					msgs.addInfo("connector/" + connector.getID(), "Connector '" + connector.getID() + "' is disabled.");
				}
			}
		}
		
		public void stop(){
			if (scheduler != null){
				// shutdownNow interrupts running tests and drops pending ones, and later
				// addConnector calls are rejected by the stopped scheduler.
				scheduler.shutdownNow();
			}
		}
		
		
		@Override
		public List<LDAPConnector> getConnectors() {
			// The live list is returned, so caller changes alter the registry.
			return connectors;
		}

}
