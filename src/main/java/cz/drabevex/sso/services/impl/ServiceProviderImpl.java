/*
 * Builds, starts and stops the SSO server's services. init must run before start: it stores the
 * LDAP service, starts clustering if it is enabled, creates the TDPSSOService and attaches the
 * current SSO monitors, then builds the connection registry, the yellow message service, any
 * RADIUS, HTTP and JWT notification clients that enabled features allow, and the role service.
 * start then builds the network Server over those objects, starts the connection registry, loads
 * the keystore, starts the server and sends a startup broadcast. stop shuts down whatever was
 * created, with the network server first and the SSO service last.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.net.MulticastService;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cluster.SSOClusterNode;
import cz.drabevex.sso.radius.RadiusAccountingClient;
import cz.drabevex.sso.radius.RadiusAccountingServer;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.AbstractServiceProvider;
import cz.drabevex.sso.services.AlertService;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.EventService;
import cz.drabevex.sso.services.GroupMemberResolver;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.LDAPService;
import cz.drabevex.sso.services.NetworkAddressUpdateService;
import cz.drabevex.sso.services.RoleService;
import cz.drabevex.sso.services.SSOMonitor;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.Subnet;
import cz.drabevex.sso.services.YellowMessageService;
import cz.drabevex.sso.services.impl.comm.ConnectionRegistryService;
import cz.drabevex.sso.services.impl.comm.ConnectionRegistryServiceImpl;
import cz.drabevex.sso.services.impl.comm.Server;
import cz.drabevex.sso.services.impl.http.HttpClientService;
import cz.drabevex.sso.services.impl.jwt.JwtNotificationClientService;
import cz.drabevex.sso.services.impl.jwt.JwtServiceProviderProfile;

import java.io.IOException;
import java.net.BindException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ServiceProvider which is responsible for managing:
 * <ul>
 * <li>Server</li>
 * <li>SSOService</li>
 * </ul>
 *
 */
public final class ServiceProviderImpl extends AbstractServiceProvider {

    private static final Logger log = LoggerFactory.getLogger(ServiceProviderImpl.class);

    private Server server;
    /**
     * Null until init runs, which is why setProperty checks it before passing on a new license
     * count.
     */
    private TDPSSOService ssoService;
    private YellowMessageService ymService;
    private GroupMemberResolver ldapGroupResolver;
    private ConnectionRegistryServiceImpl connectionRegistryService;
    /**
     * The keystore is loaded only in startServer, just before the server that uses it is started.
     */
    private final RSAPKIService pki = new RSAPKIService("kshield");
    private final ConfigProvider configProvider;
    private final AlertService alertService;
    /**
     * Filled by setProperty. licenseCount and messageStorePath are read in init and keyStorePath
     * in startServer, so a value must be set before that call to take effect.
     */
    private final Properties properties = new Properties();
    private LDAPService ldapService;
    /**
     * Null when clustering is disabled, and handed to TDPSSOService as is.
     */
    private SSOClusterNode clusterNode;
    private final EventService eventService = new EventServiceImpl();
    /**
     * These four lists hold every client or server that was started, so that stop can stop each
     * one.
     */
    private final List<RadiusAccountingClient> radiusClients = new ArrayList<>();
    private final List<RadiusAccountingServer> radiusServers = new ArrayList<>();
    private final List<JwtNotificationClientService> jwtClients = new ArrayList<>();
    private final List<HttpClientService> httpClients = new ArrayList<>();
    private RoleServiceImpl roleService;
    private CertificateService certService;

    private ServiceProviderImpl(final ConfigProvider configProvider, final AlertService alertService) {
        this.configProvider = configProvider;
        this.alertService = alertService;
    }

    /**
     * Each call replaces the held instance with a new one, so the no-argument getInstance returns
     * whichever instance was created most recently.
     */
    public static ServiceProviderImpl getInstance(final ConfigProvider configProvider, final AlertService alertService) {
        SingletonHolder.instance = new ServiceProviderImpl(configProvider, alertService);
        return SingletonHolder.instance;
    }

    /**
     * Get instance like any other service provider
     *
     * @return the last created instance
     */
    public static ServiceProviderImpl getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public SSOService getSSOService() {
        return ssoService;
    }

    @Override
    public YellowMessageService getYellowMessageService() {
        return ymService;
    }

    @Override
    public void init(LDAPService ldap) {

        ldapService = ldap;
        // This runs first because it sets ldapGroupResolver, which the yellow message service
        // receives further down.
        initLDAP();

        final Config config = configProvider.getServerConfig();

        clusterNode = configureClustering(config);

        // Defaults to "5". parseLicenseCount raises anything smaller to 5, so "3" gives 5 and "20"
        // gives 20, while a non-numeric value throws NumberFormatException.
        final String licenseCount = properties.getProperty("licenseCount", "5");

        KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();

        certService = locator.getCertificateService();

        Collection<Subnet> pingSubnets = parsePingSubnets(config);
        ssoService = new TDPSSOService(clusterNode, ldapService.getConnectorService(), locator.getDynamicGroupService(), eventService, config.getInt("radiusAuthTimeout"),
                parseLicenseCount(licenseCount), pingSubnets, config.getInt("pingBeforeWhoisTimeoutMS"));

        // Only monitors that are registered at this moment become observers here.
        for (SSOMonitor mon : ssoMonitors) {
            ssoService.addObserver(mon);
        }

        // now that the list of registered monitors is known, Connection registry service may be initialized
        connectionRegistryService = new ConnectionRegistryServiceImpl(ssoService);

        // finish configuration
        locator.getDynamicGroupService().setMonitor(connectionRegistryService);

        // The registry acts both as an authentication filter and as an observer of SSO events.
        ssoService.addAuthFilter(connectionRegistryService);
        ssoService.addObserver(connectionRegistryService);

        // When no store path has been set, the message store gets an empty path.
        final String messageStorePath = properties.getProperty("messageStorePath", "");

        ymService = new TDPYellowMessageService(connectionRegistryService,new YellowMessageSingleFileStore(messageStorePath),getLdapGroupResolver());

        // The observer is attached only if a connection monitor was set before init.
        if (connectionMonitor != null) {
            connectionRegistryService.addObserver(connectionMonitor);
        }

        initRadiusAccountingServices(config);

        if (configProvider.getEnabledFeatures().contains(KShieldFeature.NTFY)) {
            initHttpClients(config);
        }

        if (configProvider.getEnabledFeatures().contains(KShieldFeature.JWT)) {
            initJwtClients(config);
        }

        // Created last, but start needs it because the Server constructor takes the role service.
        roleService = new RoleServiceImpl(config);
    }

    /**
     * Returns an empty list when pingBeforeWhois is off or when no subnet values are configured.
     * Otherwise it returns one parsed Subnet for each configured string, in the same order.
     */
    private Collection<Subnet> parsePingSubnets(Config config) {
        if (!config.getBoolean("pingBeforeWhois")) {
            return Collections.EMPTY_LIST;
        }
        List<String> subnetStrings = config.getValues("pingBeforeWhoisSubnets");
        if (subnetStrings == null) {
            return Collections.EMPTY_LIST;
        }

        List<Subnet> ret = new ArrayList<>(subnetStrings.size());
        for (String subnetString : subnetStrings) {
            Subnet subnet = Subnet.parse(subnetString);
            ret.add(subnet);
        }
        return ret;
    }

    @Override
    public void start() throws ServiceException {

        // The time covers only startServer, including the keystore load and the broadcast.
        final StopWatch sw = new StopWatch();
        sw.start();

        log.info("SSO server starting...");

        startServer();

        sw.stop();

        log.info("SSO server started in : " + sw.getTime() + " ms");
    }

    private void startServer() throws ServiceException {

        final Config config = configProvider.getServerConfig();

        server = new Server(ssoService, connectionRegistryService, pki, configProvider, ldapService.getConnectorService(), ymService, roleService);
        boolean pingAllClients = config.getBoolean("pingAllClients");
        // The connection registry is started outside the try block, before the keystore is loaded
        // and the server is started.
        connectionRegistryService.start(config.getInt("connectionTimeout"), pingAllClients);

        try {

            final String keyStorePath = properties.getProperty("keyStorePath", "");

            // The keystore path comes from the keyStorePath property and is empty if that was
            // never set.
            pki.init(keyStorePath, "KEYSTORE_PASSWORD_PLACEHOLDER");

            server.start(certService);

            // The broadcast is sent only after server.start returns without throwing.
            sendStartupBroadcast();

        } catch (BindException e) {
            throw new ServiceException(ServiceException.BIND_ERROR, e);

        } catch (IOException e) {
            throw new ServiceException(1, e);
        } catch (GeneralSecurityException e) {
            throw new ServiceException(1, e);
        }
    }

    /**
     * Creates one client for each "httpclient" section. A null result from configure skips that
     * section; each client that is created is recorded, started and registered as an SSO monitor.
     */
    private void initHttpClients(Config config) {
        final List<ConfigSection> instances = config.getInstances("httpclient");
        for (ConfigSection cs : instances) {
            final HttpClientService hcs = HttpClientService.configure(cs, ssoService, alertService);
            if (hcs != null) {
                httpClients.add(hcs);
                hcs.start();
                addSSOMonitor(hcs);
            }
        }
    }

    private int parseLicenseCount(final String licenseCount) {
        // For example, "2" yields 5 and "12" yields 12.
        return Math.max(Integer.parseInt(licenseCount), 5);
    }

    /**
     * Clients and servers each depend on their own feature flag. Clients are registered as SSO
     * monitors, but servers are only recorded and started.
     */
    private void initRadiusAccountingServices(Config config) {

        if (configProvider.getEnabledFeatures().contains(KShieldFeature.RADIUSCLIENT)) {
            List<ConfigSection> instances = config.getInstances("radius");
            for (ConfigSection cs : instances) {
                RadiusAccountingClient ras = RadiusAccountingClient.configure(cs, ssoService, alertService);
                if (ras != null) {
                    radiusClients.add(ras);
                    ras.start(alertService);
                    addSSOMonitor(ras);
                }
            }
        }

        if (configProvider.getEnabledFeatures().contains(KShieldFeature.RADIUSSERVER)) {

            List<ConfigSection> serverInstances = config.getInstances("radiussrv");
            for (ConfigSection cs : serverInstances) {

                RadiusAccountingServer ras = RadiusAccountingServer.configure(ssoService, ldapService.getConnectorService(), cs);

                if (ras != null) {
                    radiusServers.add(ras);
                    ras.start(alertService);
                }
            }
        }
    }

    private void initJwtClients(Config config) {

        final List<ConfigSection> instances = config.getInstances("jwtsp");

        // Fetched once and shared by every section's initJwtClient call.
        final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();

        for (ConfigSection cs : instances) {
            initJwtClient(locator, cs);
        }
    }

    private void initJwtClient(final KeyShieldServiceLocator locator, final ConfigSection cs) {
        // A disabled section is skipped without logging. An unknown service provider profile logs
        // a warning, and a profile with neither login nor logout notification enabled creates no
        // client.
        if (cs.getBoolean("enabled")) {
            final JwtServiceProviderProfile jwtSP = locator.getJwtService().getSPProfile(cs.getInstanceID());
            if (jwtSP == null) {
                log.warn("No such JWT SP id '" + cs.getInstanceID() + "' -> failed to init JwtNotificationClient");
                return;
            } else if (jwtSP.isEnableLoginNtfy() || jwtSP.isEnableLogoutNtfy()) {

                final JwtNotificationClientService jc = JwtNotificationClientService.configure(cs, ssoService, alertService, jwtSP);
                if (jc != null) {
                    jwtClients.add(jc);
                    jc.start();
                    addSSOMonitor(jc);
                }
            }
        }
    }

    /**
     * Returns null rather than an idle node when clustering is disabled, so that later code
     * receives null.
     */
    private SSOClusterNode configureClustering(Config config) {
        SSOClusterNode node = new SSOClusterNode(config);
        if (node.isEnabled()) {
            node.start();
            return node;
        }
        return null;
    }

    private void initLDAP() {
        List<DirectoryConnector> connectors = ldapService.getConnectors();
        for (DirectoryConnector connector : connectors) {
            // A connector without an address update service contributes no monitor.
            NetworkAddressUpdateService naus = connector.getNetworkAddressUpdateService();
            if (naus != null) {
                addSSOMonitor(naus);
            }
        }
        // The LDAP service itself serves as the group member resolver.
        ldapGroupResolver = ldapService;
    }

    // sends startup broadcast messages to the configured targets once the server has started
    private void sendStartupBroadcast() throws IOException {

        // The broadcast settings are read from the current server configuration every time this
        // runs.
        Config config = configProvider.getServerConfig();
        int broadcastRepeatCount = config.getInt("broadcastRepeatCount");
        int broadcastRepeatDelayMS = config.getInt("broadcastRepeatDelayMS");

        MulticastService broadcastService = new MulticastService();
        broadcastService.setRepeatCount(broadcastRepeatCount);
        broadcastService.setRepeatDelay(broadcastRepeatDelayMS);
        broadcastService.setTargets(config.getLowercaseValueSet("broadcastTargets"));
        broadcastService.setDefaultPort(config.getInt("broadcastPort"));

        // If this throws IOException, startServer wraps it in a ServiceException with code 1.
        broadcastService.send();
    }

    /**
     * Sets property.
     */
    @Override
    public void setProperty(final String key, final String value) {

        properties.setProperty(key, value);

        // Changing licenseCount after init applies the new cap at once, with the same minimum of
        // 5. Before init the value is only stored for init to read.
        if ("licenseCount".equals(key) && ssoService != null) {
            ssoService.setMaxUsers(parseLicenseCount(value));
        }
    }

    @Override
    public void stop() {

        log.info("stopping " + AppInfo.getDisplayName());

        // The null checks let stop run even when init or start never ran; in that case the lists
        // are simply empty.
        if (server != null) {
            server.stop();
        }
        if (connectionRegistryService != null) {
            connectionRegistryService.stop();
        }
        for (JwtNotificationClientService jc : jwtClients) {
            jc.stop();
        }
        for (HttpClientService hcs : httpClients) {
            hcs.stop();
        }
        for (RadiusAccountingServer ras : radiusServers) {
            ras.stop();
        }
        for (RadiusAccountingClient ras : radiusClients) {
            ras.stop();
        }
        if (ymService != null) {
            ymService.stop();
        }
        if (ssoService != null) {
            ssoService.stop();
        }
    }

    @Override
    public ConnectionRegistryService getConnectionRegistryService() {
        return connectionRegistryService;
    }

    public GroupMemberResolver getLdapGroupResolver() {
        return ldapGroupResolver;
    }

    @Override
    public void diagnose(String target, Messages msgs) {
        // server is created only in start, so diagnosing requires the server to have been started.
        server.diagnose(target, msgs);
    }

    @Override
    public int getConnectedAgentCount() {
        // The registry is created in init.
        return connectionRegistryService.getConnectionCount();
    }

    @Override
    public EventService getEventService() {
        return eventService;
    }

    @Override
    public RoleService getRoleService() {
        return roleService;
    }

    private static final class SingletonHolder {

        /**
         * Set by the two-argument getInstance and null until that is first called.
         */
        private static ServiceProviderImpl instance;
    }

}
