/*
 * Builds and owns the directory connectors defined in configuration. Construction reads every
 * "ldap" section and then every "azureAd" section; each LDAP section with servers becomes a simple
 * or pooled LDAP connector with its attributes, authenticator and auth methods, and each Azure AD
 * section becomes an Azure AD connector. All connectors share one task executor. Each added
 * connector goes into an ordered list and a lookup map keyed by its lowercased ID, and gets a
 * repeating offline-server test on a three-thread scheduler. stop shuts down both executors and
 * then every connector, and construction calls it before rethrowing any runtime failure.
 */
package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.sso.services.AttributeAlias;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LDAPServerType;
import cz.drabevex.sso.services.LDAPTaskExecutor;
import cz.drabevex.sso.services.NetworkAddressUpdateService;
import cz.drabevex.sso.services.auth.UserAuthenticator;
import cz.drabevex.sso.services.auth.impl.ADAuthMethod;
import cz.drabevex.sso.services.auth.impl.BindAuthenticator;
import cz.drabevex.sso.services.auth.impl.EDIRAuthMethod;
import cz.drabevex.sso.services.auth.impl.KerberosAuthMethod;
import cz.drabevex.sso.services.auth.impl.KerberosAuthenticator;
import cz.drabevex.sso.services.auth.impl.ManualAuthMethod;
import cz.drabevex.sso.services.auth.impl.MockAuthMethod;
import cz.drabevex.sso.services.auth.impl.SAMLAuthMethod;
import cz.drabevex.sso.services.auth.impl.UIDAuthMethod;
import cz.drabevex.sso.services.impl.azure.AzureAdConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPConnectorServiceImpl implements DirectoryConnectorService {
	
	private static final Logger log = LoggerFactory.getLogger(LDAPConnectorServiceImpl.class);
	/**
	 * One shared instance is given to every LDAP connector whose section does not set useKerberos.
	 */
	private static final UserAuthenticator BIND_AUTHENTICATOR = new BindAuthenticator();
	
	/**
	 * Kept in insertion order, LDAP sections first and Azure AD sections after; diagnose, stop and
	 * getEnabledConnectors iterate it in that order.
	 */
	private final List<DirectoryConnector> connectors;
	/**
	 * Keys are lowercased IDs, so lookups ignore case. Two IDs that differ only in case keep only
	 * the later one here, while the list keeps both.
	 */
	private final Map<String, DirectoryConnector> connectorMap;
	private final LDAPTaskExecutor ldapTaskExecutor;
	private final ScheduledExecutorService scheduler;
	/**
	 * Used as both the initial delay and the delay between test runs. A value of zero or below
	 * makes scheduleWithFixedDelay throw IllegalArgumentException at the first addConnector; the
	 * constructor then calls stop and rethrows.
	 */
	private final int connectorTestIntervalSeconds;
	
	public LDAPConnectorServiceImpl(Config config) {
		connectors = new ArrayList<>(1);
		connectorMap = new TreeMap<>();
		// This one executor is handed to every connector built here, LDAP and Azure AD alike.
		ldapTaskExecutor = new LDAPThreadedTaskExecutor(10, 50);
		scheduler = Executors.newScheduledThreadPool(3);
		connectorTestIntervalSeconds = config.getInt("connectorTestIntervalSeconds");
		// Executors and threads already started here, plus any connectors already added, must be
		// released if a later section fails to build. stop is therefore called before the
		// exception leaves the constructor.
		try {
			addConnectors(config);
		} catch (RuntimeException e) {
			stop();
			throw e;
		}
	}
	
	private void addConnectors(Config config) {
		List<ConfigSection> ldapInstances = config.getInstances("ldap");
		for (ConfigSection  ldapInstance : ldapInstances ) {
			LDAPConnector lcp = makeConnector(config, ldapInstance);
			// instances without servers are skipped
			if (lcp != null) {
				addConnector(lcp);
			}
		}
		// No null check is needed below, because makeAzureAdConnector always returns a connector.
		List<ConfigSection> azureAdInstances = config.getInstances("azureAd");
		for (ConfigSection  azureAdInstance : azureAdInstances ) {
			AzureAdConnector acp = makeAzureAdConnector(config, azureAdInstance);
			addConnector(acp);
		}
	}
	
	private AzureAdConnector makeAzureAdConnector(Config config, ConfigSection azureAdInstance) {
		AzureAdConnector connector = new AzureAdConnector(azureAdInstance);
		connector.setTaskExecutor(ldapTaskExecutor);
		return connector;
	}
	
	/**
	 * Reads every section value before checking for servers. The method returns null only when the
	 * section has no ldapServers entry at all.
	 */
	private LDAPConnector makeConnector(Config config, ConfigSection ldapInstance) {	
		
		String managerDN = ldapInstance.get("mgrUser");
		String managerPassword = ldapInstance.get("mgrPassword");		
		String searchBase = ldapInstance.get("searchBase");
		boolean searchSubtree = ldapInstance.getBoolean("searchSubtree");
        boolean customAttributes = ldapInstance.getBoolean("customAttributes");
        String auxiliaryClassName = ldapInstance.get("auxiliaryClassName");
        String tokenAttribute = ldapInstance.get("tokenAttribute");
        String networkAddressAttribute = ldapInstance.get("networkAddressAttribute");
		// An unknown or missing server type name makes Enum.valueOf throw. The exception reaches
		// the constructor, which stops the service.
		LDAPServerType ldapServerType = Enum.valueOf(LDAPServerType.class, ldapInstance.get("ldapServerType"));
		int ldapConnectionPoolSize = ldapInstance.getInt("ldapConnectionPoolSize");
		LDAPConnector lc = null;		
				
		// For the embedded server, the section's manager credentials and search base are replaced.
		// The credentials come from the global config, and the search base is fixed to "ou=users".
		if (LDAPServerType.EMBEDDED == ldapServerType) {
			managerDN = config.get("embeddedLDAPManager");
			managerPassword = config.get("embeddedLDAPManagerPassword");
			searchBase = "ou=users";
		}
		
		List<ServerAddress> servers = ldapInstance.getObjects("ldapServers", ServerAddress.class);

        if (servers != null) {
            // A pool size of exactly 0 selects the simple connector. Any other value, including a
            // negative one, builds a pooled connector with that size.
            if (ldapConnectionPoolSize==0) {
            	lc = new SimpleLDAPConnector(ldapInstance, ldapServerType, servers, managerDN, managerPassword
                        , searchBase, searchSubtree);
            } else {
            	lc = new PooledLDAPConnector(ldapInstance, ldapServerType, servers, managerDN, managerPassword
                        , searchBase, searchSubtree, ldapConnectionPoolSize);
            }
            
            if (ldapInstance.getBoolean("loadBalancing")) {
				lc.setLoadBalancing(true);
			}
            // This is a global switch, not a per-section one. Group membership is read by every
            // LDAP connector as soon as any "radius" section has radiusAccEnabled set.
            if (isEnabled(config, "radius", "radiusAccEnabled")) {
            	lc.setReadGroupMembership(true);
            }
            Set<String> optionalAPIAttributes = StringList.toCaseInsensitiveSet(ldapInstance.getValues("optionalAPIAttributes"));
            List<String> manualLoginAttributes = ldapInstance.getValues("mmLoginAttributes");            
            List<AttributeAlias> attrAliases = ldapInstance.getObjects("attributeAliases", AttributeAlias.class);
            
            lc.setOptionalAPIAttributes(optionalAPIAttributes);
            lc.setManualLoginAttributes(manualLoginAttributes);
            lc.setAttributeAliases(attrAliases);
            lc.setTaskExecutor(ldapTaskExecutor);
            
            // Both token limits are read as ints and widened to long.
            long maxTokenAge = ldapInstance.getInt("maxTokenAge");
            long minTokenValidity = ldapInstance.getInt("minTokenValidity");
            boolean enableManualMethod = ldapInstance.getBoolean("enableManualMethod");
            boolean enableEDIRMethod = ldapInstance.getBoolean("enableEDIRMethod");
            boolean enableADMethod = ldapInstance.getBoolean("enableADMethod");                  
            boolean enableUIDMethod = ldapInstance.getBoolean("enableUIDMethod");
            boolean enableHWTokenMethod = ldapInstance.getBoolean("enableHWTokenMethod");
            
            // Each custom attribute name is applied only when customAttributes is true and that
            // value is not blank. Otherwise the setter is not called at all.
            if (customAttributes) {
            	if (!StringUtils.isBlank(auxiliaryClassName)) {
            		lc.setAuxiliaryClassName(auxiliaryClassName);
                }
                if (!StringUtils.isBlank(tokenAttribute)) {
                	lc.setTokenAttribute(tokenAttribute);
                }
                if (!StringUtils.isBlank(networkAddressAttribute)) {
                	lc.setNetworkAddressAttribute(networkAddressAttribute);
                }
            }
            UserAuthenticator authenticator = configureAuthenticator(ldapInstance);
            lc.setAuthenticator(authenticator);
            Set<String> serviceProviders = StringList.toSet(ldapInstance.getValues("samlServiceProviders"));
            lc.setSamlServiceProviders(serviceProviders);
            Set<String> oidcClients = StringList.toSet(ldapInstance.getValues("oidcClients"));
            lc.setOidcClients(oidcClients);
            
            // The auth methods added depend on the server type. EDIR gets manual, UID and EDIR
            // methods; AD gets manual, AD and UID methods; any other type gets manual and UID.
            // These methods are added even when their enable flag is false, and the flag is passed
            // in.
            if (LDAPServerType.EDIR == ldapServerType) {
            	lc.addAuthMethod(new ManualAuthMethod(enableManualMethod, enableHWTokenMethod, lc));
            	lc.addAuthMethod(new UIDAuthMethod(enableUIDMethod, lc));
				lc.addAuthMethod(new EDIRAuthMethod(enableEDIRMethod, lc, maxTokenAge, minTokenValidity, ldapInstance.getValues("allowedTreeName")));
				// The network address update service can only be set up for EDIR servers.
				boolean enableNetworkAddressUpdate = ldapInstance.getBoolean("enableNetworkAddressUpdate");
				if (enableNetworkAddressUpdate) {
					NetworkAddressUpdateService addrService = new LDAPNetworkAddressUpdateService(lc);
					lc.setNetworkAddressUpdateService(addrService);
				}
			} else if (LDAPServerType.AD == ldapServerType){
				lc.addAuthMethod(new ManualAuthMethod(enableManualMethod, enableHWTokenMethod, lc));
				lc.addAuthMethod(new ADAuthMethod(enableADMethod, lc, ldapInstance));
				lc.addAuthMethod(new UIDAuthMethod(enableUIDMethod, lc));
			} else {
				lc.addAuthMethod(new ManualAuthMethod(enableManualMethod, enableHWTokenMethod, lc));
				lc.addAuthMethod(new UIDAuthMethod(enableUIDMethod, lc));
			}
			// Unlike the type-specific methods, Kerberos, SAML and mock methods are added only
			// when their flag is true. Kerberos and SAML are then constructed as enabled.
			boolean enableKerberos = ldapInstance.getBoolean("enableKerberosMethod");
			if (enableKerberos) {
				lc.addAuthMethod(new KerberosAuthMethod(true, lc, ldapInstance));
			}
			boolean enableSAML = ldapInstance.getBoolean("enableSAMLMethod");
			if (enableSAML) {
				lc.addAuthMethod(new SAMLAuthMethod(true, lc, config, ldapInstance));
			}
			boolean enableMockMethod = ldapInstance.getBoolean("mockAuth");
			if (enableMockMethod) {
				lc.addAuthMethod(new MockAuthMethod(lc));
			}
			return lc;
        }
		log.debug("no LDAP servers defined -> skipping LDAP connection provider setup");
		return null;
	}
	
	/**
	 * With useKerberos set, each connector gets its own Kerberos authenticator built from the
	 * section's KDC host, port and realm. Otherwise it gets the shared bind authenticator.
	 */
	private UserAuthenticator configureAuthenticator(ConfigSection ldapInstance) {
		boolean useKerberos = ldapInstance.getBoolean("useKerberos");
		UserAuthenticator authenticator;
		if (useKerberos) {
			String kdcHost = ldapInstance.get("kdcHost");
			int kdcPort = ldapInstance.getInt("kdcPort");
			String krbRealm = ldapInstance.get("kerberosRealm");
			authenticator = new KerberosAuthenticator(kdcHost, kdcPort, krbRealm);
		} else {
			authenticator = BIND_AUTHENTICATOR;
		}
		return authenticator;
	}
	
	/**
	 * Returns true as soon as any section under instanceKey has the boolean key set. It returns
	 * false when no such section exists.
	 */
	private boolean isEnabled(Config config, String instanceKey, String key) {
		List<ConfigSection> instances = config.getInstances(instanceKey);
		for (ConfigSection cs : instances) {
			if (cs.getBoolean(key)) return true;
		}
		return false;
	}

	/**
	 * Clears the list and the map together so iteration and lookup stay in step.
	 */
	public void init() {
		connectors.clear();
		connectorMap.clear();
	}
	
	/**
	 * A fixed delay means runs of one connector's test never overlap. With an interval of 60, the
	 * first test starts 60 seconds after adding, and each later one starts 60 seconds after the
	 * previous run ends.
	 */
	public void addConnector(DirectoryConnector lcp) {
		connectors.add(lcp);
		connectorMap.put(lcp.getID().toLowerCase(), lcp);
		scheduler.scheduleWithFixedDelay(new ConnectorTestTask(lcp), connectorTestIntervalSeconds, connectorTestIntervalSeconds, TimeUnit.SECONDS);
	}
	
	/**
	 * The argument is lowercased to match the map keys, so a null ID throws NullPointerException.
	 * An ID with no match returns null.
	 */
	public DirectoryConnector getConnector(String connectorID) {
		return connectorMap.get(connectorID.toLowerCase());
	}
	
	/**
	 * A null target diagnoses every connector. Otherwise the target must equal "connector/" plus
	 * the ID exactly, case-sensitively, unlike getConnector. Disabled connectors only get an info
	 * message under that same key.
	 */
	@Override
	public void diagnose(String target, Messages msgs) {
		if (log.isDebugEnabled()) log.debug("running connector diagnostics for '"+target+"'");
		for (DirectoryConnector connector : connectors) {
			if (target==null || target.equals("connector/"+connector.getID())) {
				if (connector.isEnabled()) {
					connector.diagnose(msgs);
				} else {
					msgs.addInfo("connector/"+connector.getID(), "Connector '"+connector.getID()+"' is disabled.");
				}
			}
		}
	}

	/**
	 * The null checks never fail, because both fields are assigned before addConnectors can throw.
	 * shutdownNow cancels pending connector tests and interrupts running ones before each
	 * connector is stopped.
	 */
	public void stop() {
		if (ldapTaskExecutor!=null) ldapTaskExecutor.shutdown();
		if (scheduler!=null) scheduler.shutdownNow();
		for (DirectoryConnector connector : connectors) {
			connector.stop();
		}
	}

	/**
	 * Returns the internal list itself, so changes made through it affect this service.
	 */
	public List<DirectoryConnector> getConnectors() {
		return connectors;
	}

	/**
	 * Builds a new list of the currently enabled connectors on each call, in list order.
	 */
	@Override
	public List<DirectoryConnector> getEnabledConnectors() {
		return connectors.stream().filter(c -> c.isEnabled()).collect(Collectors.toList());
	}
	
}
