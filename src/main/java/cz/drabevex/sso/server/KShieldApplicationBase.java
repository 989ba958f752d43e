/*
 * Serves as the shared base of the single sign-on server application: it holds the loaded
 * AppConfig, the file path provider and the template setup, and it builds and registers the
 * certificate, SAML, SAML SP, OIDC, JWT, LDAP and embedded directory services in the
 * KeyShieldServiceLocator. Concrete subclasses supply start, stop and restart, and they call the
 * package-level init methods and start/stop helpers. Problems found while configuring each service
 * go to the alert service as startup errors rather than aborting startup. Diagnostics combine
 * application checks, SSO provider checks and directory connector checks. A full "all" report is
 * cached for a minute and filtered through admin-suppressed messages.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.app.AbstractAdminNotificationService;
import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.freemarker.TemplateService;
import cz.drabevex.libs.restlet.Utf8ResourceControl;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateServiceImpl;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.config.ClientConfig;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.oidc.OIDCService;
import cz.drabevex.sso.saml.SAMLSPService;
import cz.drabevex.sso.saml.SAMLService;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.AbstractServiceProvider;
import cz.drabevex.sso.services.AlertService;
import cz.drabevex.sso.services.ApacheDSService;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.KShieldAlertService;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.LDAPService;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.StatsCollectorService;
import cz.drabevex.sso.services.URIBaseProvider;
import cz.drabevex.sso.services.impl.jwt.JwtAssertionServiceImpl;
import cz.drabevex.sso.services.impl.ldap.LDAPServiceImpl;
import cz.drabevex.sso.utils.LicenseUtil;
import cz.drabevex.utils.FileUtils;

import freemarker.template.Configuration;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.restlet.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KShieldApplicationBase 
        extends AbstractAdminNotificationService 
        implements KShieldApplicationInterface, URIBaseProvider {

    private static final Logger log
            = LoggerFactory.getLogger(KShieldApplicationBase.class);

    /**
     * File names of the configuration set are built from this prefix, giving "configuration.new",
     * "configuration.good", "configuration.prev" and "configuration.properties".
     */
    private static final String CONFIGURATION_FILE = "configuration.";

    protected static final String CONFIGURATION_NEW = CONFIGURATION_FILE + "new";

    protected static final String CONFIGURATION_GOOD = CONFIGURATION_FILE + "good";

    protected static final String CONFIGURATION_PREV = CONFIGURATION_FILE + "prev";
    
    protected static final String CONFIGURATION_PROPERTIES = CONFIGURATION_FILE + "properties";
            
    /**
     * Starts as null, so it must be assigned before diagnostics, saving or any service init run.
     * revertConfig replaces the whole object rather than editing it in place.
     */
    protected AppConfig config = null;

    /**
     * Provides path (real or relative) for certain configuration file or directory.
     */
    protected BasicFilePathProvider filePathProvider;    
    /**
     * Both Freemarker fields stay null until configureFreemarker succeeds.
     */
    protected TemplateService templateService = null;
    protected Configuration freemarkerConfig = null;
    
    
    /**
     * Collects startup errors from the init methods, and diagnoseApp copies those back into every
     * app diagnosis.
     */
    protected final AlertService alertService = new KShieldAlertService();
    
    @Override
    public AlertService getAlertService() {
        return alertService;
    }
    
    public abstract void start() throws Exception, ServiceException;
    
    @Override
    public abstract void stop(Exception restartReason);

    @Override
    public abstract void restart();
    
    @Override
    public abstract boolean isStopping();
    
    @Override
    public abstract String getLastModifiedStaticContent();
    
    protected final StatsCollectorService statsCollector = new StatsCollectorService();

    /**
     * ssoServices of the application, may be null.
     */
    protected AbstractServiceProvider ssoServices;
    
    protected Component component;

    /**
     * Only stored here, by setRestartReason.
     */
    protected Exception restartReason;
    
    /**
     * Cached result of the last full "all" diagnosis, reused until serverStatusRefreshInterval has
     * passed since lastServerStatusUpdate.
     */
    private Messages serverStatus;    
    /**
     * Instant.MIN makes the first "all" diagnosis always rebuild the status, and
     * supressStatusMessage resets it to force a rebuild.
     */
    private Instant lastServerStatusUpdate = Instant.MIN;
    private Duration serverStatusRefreshInterval = Duration.ofMinutes(1);
    /**
     * Maps a message key to the exact message text that should be hidden, so each key can suppress
     * only one text at a time; a later put replaces the earlier text.
     */
    private Map<String, String> supressedMessages = new ConcurrentHashMap<>();

    /**
     * getName and getDescription both return the same display name.
     */
    public String getName() {
        return AppInfo.getDisplayName();
    }

    public String getDescription() {
        return AppInfo.getDisplayName();
    }
    
    @Override
    public String getVersion() {
        return AppInfo.getVersion();
    }

    public Calendar getMaintenanceDate() {
        return LicenseUtil.getMaintenanceDate();
    }
    
    /**
     * Target "all" reuses the cached status unless it is older than one minute, and only then runs
     * the app, SSO provider and enabled-connector checks into a new Messages object. Other targets
     * run the checks live. A null target runs all three groups, "server" runs only the app checks,
     * and a target starting with "connector/" goes to the connector service. SSO providers always
     * receive the target and decide for themselves. Suppressed messages are removed from msg last,
     * so they are filtered on both paths.
     */
    @Override
    public void diagnose(String target, Messages msg) {
        if("all".equals(target)) {
            if(shouldUpdateServerStatus()) {
                Messages newStatus = new Messages();               
                diagnoseApp(newStatus);
                if(ssoServices != null) {
                    ssoServices.diagnose(null, newStatus);
                }
                List<DirectoryConnector> connectors = KeyShieldServiceLocator.getInstance().getLDAPService()
                        .getConnectorService().getEnabledConnectors();
                for(DirectoryConnector connector : connectors) {
                    connector.diagnose(newStatus);
                }                
                setServerStatus(newStatus);
            }
            msg.add(serverStatus);
        }
        else {
            if(target == null || "server".equals(target)) {
                diagnoseApp(msg);
            }
            if(ssoServices != null) {
                ssoServices.diagnose(target, msg);
            }
            if(target == null || target.startsWith("connector/")) {
                KeyShieldServiceLocator.getInstance().getLDAPService().getConnectorService().diagnose(target, msg);
            }
        }
        removeSupressed(msg);
    }

    /**
     * Removes in place from the list that getMessages returns.
     */
    private void removeSupressed(Messages msg) {
        msg.getMessages().removeIf(m -> isSupressedMessage(m));
    }
    
    /**
     * A message counts as hidden when any of its keys maps to exactly its message text. For
     * example, after supressStatusMessage("unsecure", text) the web password warning disappears
     * only while its text still equals the stored text.
     */
    private boolean isSupressedMessage(Message m) {
        for(String key : m.getKeys()) {
            if(m.getMessage().equals(supressedMessages.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void supressStatusMessage(String key, String message) {
        supressedMessages.put(key, message);
        // force the status refresh when some admin adds a supressed message
        lastServerStatusUpdate = Instant.MIN; 
    }

    private void setServerStatus(Messages newStatus) {
        serverStatus = newStatus;
        lastServerStatusUpdate = Instant.now();    
    }

    /**
     * True only when strictly more than the interval (one minute) has passed since the last
     * rebuild.
     */
    private boolean shouldUpdateServerStatus() {
        return Duration.between(lastServerStatusUpdate, Instant.now()).compareTo(serverStatusRefreshInterval) > 0;
    }
    
    /**
     * Adds warnings and errors about the server itself. An SAML entity ID that is blank or equal
     * to the product display name triggers a warning only when at least one samlsp instance is
     * configured. Each pending admin notification is added as an error. A warning is raised if the
     * CA keystore still opens with the well-known default password, and an AppException from that
     * check becomes an error instead. A warning is also raised if no web password is set while
     * unsecure access is not enabled.
     */
    private void diagnoseApp(Messages msg) {
        if (KeyShieldServiceLocator.getInstance().getSamlService().getEntityId().equals(AppInfo.getDisplayName())
                || StringUtils.isBlank(KeyShieldServiceLocator.getInstance().getSamlService().getEntityId())) {
            if(!config.getInstances("samlsp").isEmpty()) {
                msg.addWarning("warn.samlidp.entityId", "m:warn.samlidp.entityId");
            }
        }
        for (String notificationMsg : adminNotifications.values()) {
            msg.addError("adminMsg", notificationMsg);
        }
        try {
            if (KeyShieldServiceLocator.getInstance().getCertificateService()
                    .chkpass("ca", "ca-root-cert", "changeit".toCharArray())) {
                msg.addWarning("ca.cert.defaultPass", "m:ca.cert.defaultpasswordmsg");
            }
        } catch (AppException ex) {
            msg.addError("caErrorMsg", ex.getMessage());
        }

        // add alerts added at startup time
        alertService.getStartupMessages(msg);
        
        String password = config.get("webPassword");
        if((password == null || password.isEmpty()) && !config.getBoolean("unsecureConfigAccess")) {
            msg.addWarning("unsecure",
                    "You should set web interface authentication username and password in General configuration section.");
        }
    }

    /**
     * Reverts the config from the original configuration properties.
     *
     * @throws ConfigValueException
     */
    @Override
    public void revertConfig() throws ConfigValueException {
        // A fresh AppConfig is initialised and then loaded from the original properties of the
        // current config. The field is swapped only after loading succeeds, so a
        // ConfigValueException leaves the current config in place.
        AppConfig reverted = new AppConfig(filePathProvider);
        reverted.setMessages(getEnMessages());
        reverted.init();
        reverted.load(config.getOriginalConfigProperties());
        config = reverted;
    }

    protected ResourceBundle getEnMessages() {
        return ResourceBundle.getBundle("messages", new Locale("en"), new Utf8ResourceControl());
    }

    /**
     * Saves the current configuration as the new
     * configuration file.
     */
    @Override
    public void saveNewConfig() {
        try {
            // Writes the current CONFIG_VERSION into the config before saving. A failure here is
            // only logged, and the save still happens.
            config.set("configVersion", Integer.toString(AppConfig.CONFIG_VERSION));
        } catch (ConfigValueException ex) {
            log.error("Failed to set " + ex.getKey() + "!", ex);
        }
        // Writes to the "configuration.new" path rather than to the active configuration file.
        config.save(filePathProvider.getPath(CONFIGURATION_NEW));
    }

    @Override
    public void setRestartReason(Exception restartReason) {
        this.restartReason = restartReason;
    }

    /**
     * Like the other service init methods below, this must run after initCertificateService,
     * because it passes locator.getCertificateService() to the new service. Configuration problems
     * reported into msg are turned into startup alerts, and the service is registered even when
     * there were problems.
     */
    void initSAMLService(KeyShieldServiceLocator locator) {
        SAMLService samlService = new SAMLService();
        Messages msg = new Messages();
        samlService.configure(config, locator.getCertificateService(), msg);
        for (Message m : msg.getMessages()) {
            alertService.logStartupError(m.getSubject(), m.getMessage(), null);
        }
        locator.setSamlService(samlService);
    }

    void initSAMLSPService(KeyShieldServiceLocator locator) {
        SAMLSPService samlSPService = new SAMLSPService();
        Messages msg = new Messages();
        samlSPService.configure(config, locator.getCertificateService(), msg);
        for (Message m : msg.getMessages()) {
            alertService.logStartupError(m.getSubject(), m.getMessage(), null);
        }
        locator.setSamlSPService(samlSPService);
    }

    void initOIDCService(KeyShieldServiceLocator locator) throws ConfigInvalidException {
        OIDCService oidcService = new OIDCService();
        Messages msg = new Messages();
        oidcService.configure(config, locator.getCertificateService(), msg);
        for (Message m : msg.getMessages()) {
            alertService.logStartupError(m.getSubject(), m.getMessage(), null);
        }
        locator.setOidcService(oidcService);
    }

    /**
     * The CA keystore password comes from the "caKeystorePassword" config key. Keys are read from
     * the "keys" directory of the path provider. Any AppException from the constructor propagates,
     * and then no certificate service is set on the locator.
     */
    void initCertificateService(KeyShieldServiceLocator locator) throws AppException {
        String caKeystorePassword = config.get("caKeystorePassword");
        CertificateService certService = new CertificateServiceImpl(filePathProvider.getPath("keys"), caKeystorePassword);
        locator.setCertificateService(certService);
    }

    void initJwtService(KeyShieldServiceLocator locator) {

        JwtAssertionServiceImpl service = new JwtAssertionServiceImpl(locator.getCertificateService());
        Messages msg = new Messages();
        service.configure(config, msg);
        for (Message m : msg.getMessages()) {
            alertService.logStartupError(m.getSubject(), m.getMessage(), null);
        }
        locator.setJwtService(service);
    }

    /**
     * Resolves path through the file path provider. An IOException is wrapped in
     * ConfigInvalidException, in which case templateService is left unchanged.
     */
    protected void configureFreemarker(String path) throws ConfigInvalidException {
        try {
            freemarkerConfig = TemplateService.createFreemarkerConfig(filePathProvider.getPath(path));
        } catch (IOException ex) {
            throw new ConfigInvalidException("error configuring freemarker!", ex);
        }
        templateService = new TemplateService(freemarkerConfig);
    }

    /**
     * Runs only when client/kshield.cfg exists. Its settings are parsed into the "default" client
     * section, and advancedClientOptions=true also turns on advancedOptions. Load and parse errors
     * are only logged. The file is renamed to kshield.cfg.old whether or not the import worked, so
     * later starts do not import it again. getDefaultClientConfig runs first, so the default
     * section is created even when no old file is present.
     */
    protected void importOldClientConfigIfFound() {
        ConfigSection defaultCfg = getDefaultClientConfig();
        String clientConfigPath = filePathProvider.getPath("client/kshield.cfg");
        File existingConfig = new File(clientConfigPath);
        if (existingConfig.exists()) {
            ClientConfig clientConfig = new ClientConfig();
            try {
                if (clientConfig.load(clientConfigPath)) {
                    log.info("importing existing client configuration from '" + clientConfigPath + "'");
                    Properties clientProps = clientConfig.getOriginalConfigProperties();
                    boolean advanced = Boolean.parseBoolean((String) clientProps.get("advancedClientOptions"));
                    if (advanced) {
                        clientProps.put("advancedOptions", "true");
                    }
                    defaultCfg.parseConfig("", clientProps);
                }
            } catch (ConfigValueFormatException cvfe) {
                log.error("Invalid client configuration option: " + cvfe.getKey() + " " + cvfe.getMessage());
            } catch (ConfigValueException cve) {
                log.error("Invalid client configuration option: " + cve.getKey() + " " + cve.getMessage());
            } catch (IOException ex) {
                log.error("Error reading client configuration: " + ex.getMessage());
            }
            FileUtils.tryRename(existingConfig, new File(clientConfigPath + ".old"));
        }
    }

    /**
     * When the "default" client instance is missing, it is created from the template, the config
     * is marked modified, and the config is written at once through saveNewConfig.
     */
    protected ConfigSection getDefaultClientConfig() {
        ConfigSection ret = config.getInstance("client", "default");
        if (ret == null) {
            ret = config.newSectionFromTemplate("client", "default");
            log.info("creating 'default' client configuration section instance");
            config.setModified(true);
            saveNewConfig();
        }
        return ret;
    }

    @Override
    public BasicFilePathProvider getFilePathProvider() {
        return filePathProvider;
    }
    
    @Override
    public Config getServerConfig() {
        return config;
    }

    /**
     * Each hostname is wrapped in parentheses and given a leading '|'. For example, ["a.com",
     * "b.org"] gives "|(a.com)|(b.org)". A null or empty list gives "".
     */
    protected static String buildHostnameStr(List<String> hostnames) {
        String ret = "";
        if (hostnames != null && !hostnames.isEmpty()) {
            StringBuilder sb = new StringBuilder(240);
            for (String hostname : hostnames) {
                sb.append('|');
                sb.append('(');
                sb.append(hostname);
                sb.append(')');
            }
            ret = sb.toString();
        }
        return ret;
    }

    @Override
    public boolean noAuthMethodsConfigured() {
        return false;
    }

    /**
     * For key "saml" and file "sp.jks", this tries keys/saml/sp.jks first, then keys/sp.jks. The
     * fallback path is returned without checking that it exists.
     */
    public static String getKeystorePath(FilePathProvider filePathProvider, String keyStoreKey, String keystoreFile) {
        String keystorePath = filePathProvider.getPath("keys/" + keyStoreKey + "/" + keystoreFile);
        // keys can be located under server base['keys'] directory or in its subdir with the name of the service key
        if (!new File(keystorePath).exists()) {
            keystorePath = filePathProvider.getPath("keys/" + keystoreFile);
        }
        return keystorePath;
    }

    /**
     * keystore path searching with alternative service keys directory name
     */
    public static String getKeystorePath(FilePathProvider filePathProvider, String keyStoreKey, String keyStoreAltDir, String keystoreFile) {
        String keystorePath = filePathProvider.getPath("keys/" + keyStoreKey + "/" + keystoreFile);
        // keys can be located under server base['keys'] directory or in its subdir with the name of the service key
        if (!new File(keystorePath).exists()) {
            keystorePath = filePathProvider.getPath("keys/" + keyStoreAltDir + "/" + keystoreFile);
        }
        if (!new File(keystorePath).exists()) {
            keystorePath = filePathProvider.getPath("keys/" + keystoreFile);
        }
        return keystorePath;
    }
    
    /**
     * The started instance is registered in the locator, and the same instance is returned.
     */
    protected ApacheDSService startApacheDS(KeyShieldServiceLocator locator) {
        ApacheDSService apacheDS = ApacheDSService.startApacheDS(filePathProvider, config, locator.getCertificateService(), alertService);
        locator.setApacheDS(apacheDS);
        return apacheDS;
    }
    
    /**
     * The locator entry is cleared before the service is stopped, so callers reading the locator
     * during shutdown see no instance.
     */
    protected void stopApacheDS(KeyShieldServiceLocator locator) {
        ApacheDSService apacheDS = locator.getApacheDS();
        locator.setApacheDS(null);
        ApacheDSService.stopApacheDS(apacheDS);
    }
    
    @Override
    public void resetApacheDSDatabase(Messages msgs) {
        KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
        ApacheDSService apacheDS = locator.getApacheDS();
        if (apacheDS != null) {
            stopApacheDS(locator);            
            ApacheDSService.stopApacheDS(apacheDS);
            apacheDS.resetApacheDS(msgs);
        }
        startApacheDS(locator);
    }
    
    /**
     * The service is built from the current config and replaces any LDAP service already in the
     * locator.
     */
    protected LDAPServiceImpl startLDAPService(KeyShieldServiceLocator locator) {        
        LDAPServiceImpl ldapService = new LDAPServiceImpl(config);
        locator.setLDAPService(ldapService);
        return ldapService;
    }
    
    /**
     * Only stops the service. The locator keeps its reference, and nothing happens when no LDAP
     * service is registered.
     */
    protected void stopLDAPService(KeyShieldServiceLocator locator) {        
        LDAPService ldapService = locator.getLDAPService();
        if (ldapService != null) {
            ldapService.stop();
        }
    } 
}
