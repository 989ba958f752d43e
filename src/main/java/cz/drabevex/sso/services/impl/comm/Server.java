/*
 * Holds the services that connection-level code reaches through its getters, and manages the
 * network interfaces built from the server configuration. start creates and binds one Interface
 * per "if" section, and stop tears them down in three passes. diagnose reports the last client
 * error and any interface bound to the wildcard address. onClientError and diagnose share the
 * lastClientError field, which holds only the most recent error.
 */
package cz.drabevex.sso.services.impl.comm;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.PKIService;
import cz.drabevex.sso.services.RoleService;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.YellowMessageService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communication server.
 *
 */
public class Server {
	private static final Logger log = LoggerFactory.getLogger(Server.class);
	
	private final ConnectionRegistryService connectionRegistry;
	private final PKIService pkiService;
	private final ConfigProvider configProvider;
	private final DirectoryConnectorService ldapService;
	private final YellowMessageService yellowMessageService;
    private final RoleService roleService;
	private final SSOService ssoService;
	
    /**
     * Filled by start and iterated by stop and diagnose; before start, stop still stops the
     * connection registry but touches no interface.
     */
    List<Interface> interfaces = new ArrayList<Interface>(1);

    /**
     * Null until the first onClientError call; each later call replaces the previous message.
     */
    private Message lastClientError;

    /**
     * Constructor.
     * @param crs registry service
     * @param pki PKI service
     * @param configProvider the configuration provider
     * @param las
     *            directory connector service
     */
    public Server(SSOService ssoService, ConnectionRegistryService crs, PKIService pki, ConfigProvider configProvider,
            DirectoryConnectorService las, YellowMessageService ymService, RoleService roleService) {
    	this.ssoService = ssoService;
        this.connectionRegistry = crs;
        this.pkiService = pki;
        this.configProvider = configProvider;
        this.ldapService = las;
		this.yellowMessageService = ymService;
		this.roleService = roleService;
    }

    /**
     * Start the server.
     * @param certService service to retrieve certificates by alias 
     */
    public void start(CertificateService certService) {
        Config config = configProvider.getServerConfig();
        List<ConfigSection> ifSections = config.getInstances("if");
        
        // Each interface receives this server and is bound before it is added, so if bind throws,
        // that interface stays out of the list and the remaining sections are skipped.
        for (ConfigSection cs : ifSections) {
        	Interface ifc = new Interface(cs, certService, this);
        	ifc.bind();
        	interfaces.add(ifc);
        }
    }
    
    /**
     * Shut down all interfaces.
     */
    public void stop() {
    	/*
    	 * First stop listening.
    	 */
    	for (Interface ifc : interfaces) {
    		// All interfaces are unbound before the registry closes connections, so connections
    		// are closed only after listening has stopped; release runs last, after the registry
    		// has stopped.
    		ifc.unbind();
    	}
    	/*
    	 * Then close all connections.
    	 */
    	connectionRegistry.stop();
    	/*
    	 * And finally release the interfaces.
    	 */
    	for (Interface ifc : interfaces) {
    		ifc.release();
    	}
    }

    /**
     * Get connection registry service.
     * @return the service
     */
    public ConnectionRegistryService getConnectionRegistry() {
        return connectionRegistry;
    }
        
    /**
     * Get PKI service.
     * @return the service
     */
    public PKIService getPkiService() {
        return pkiService;
    }

    /**
     * Get config provider for this server.
     * @return the provider
     */
    public ConfigProvider getConfigProvider() {
        return configProvider;
    }

    public void onClientError(String errorMessage) {
        // Severity ERROR, code 0 and source "client" are fixed; only the text varies.
        lastClientError = new Message(Message.Severity.ERROR, 0, "client", errorMessage);
    }

    /**
     * Diagnose server state.
     * @param target target
     * @param msgs messages container
     */
    public void diagnose(String target, Messages msgs) {
        // A null target selects every check, and "server" selects only the client error.
        if (target == null || "server".equals(target)) {
            if (lastClientError != null) {
                msgs.add(lastClientError);
            }
        }
        // For a target of "if/<id>", only the interface with that id is checked; "if/lan" matches
        // the interface whose getId returns "lan".
        if (target == null || target.startsWith("if/")) {
            for (Interface ifc : interfaces) {
                if ((target == null || target.equals("if/" + ifc.getId()))
                    && "0.0.0.0".equals(ifc.getClientAddress())) {
                    msgs.addWarning("if/" + ifc.getId(), "You are using 0.0.0.0 (all) as interface address for '" + ifc.getId() 
                            + "'. Either change it to specific IP address, or override address used in client config file.");
                }
            }                    
        }
    }

    public DirectoryConnectorService getLdapService() {
        return ldapService;
    }

    public YellowMessageService getYellowMessageService() {
		return yellowMessageService;
	}

    public SSOService getSsoService() {
    	return ssoService;
    }
    
    public RoleService getRoleService() {
		return roleService;
	}
}
