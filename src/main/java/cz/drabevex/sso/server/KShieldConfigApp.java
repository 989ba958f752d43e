/*
 * Starts a configuration web application. start() logs the version, registers the Bouncy Castle
 * provider, resolves the base directory, then loads and upgrades the properties configuration.
 * Only if that configuration validates does it start the services held by the locator and serve
 * FreeMarker pages through a Jetty-backed Restlet component on a single web host. The inherited
 * fields config, filePathProvider, freemarkerConfig and component are shared by these steps, so
 * the order in start() matters: paths must exist before config is read, and the locator must be
 * filled before startServer reads its locale provider.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.Utf8ResourceControl;
import cz.drabevex.libs.util.DirUtils;
import cz.drabevex.logging.Logging;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.server.restlet.JettyServer;
import cz.drabevex.sso.server.restlet.JettyServerHelper;
import cz.drabevex.sso.server.restlet.KShieldConfigRestletApplication;
import cz.drabevex.sso.server.restlet.KShieldLocaleProvider;
import cz.drabevex.sso.server.restlet.KShieldStatusService;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.WebInterfaceUtils;
import cz.drabevex.utils.FileUtils;

import freemarker.template.SimpleCollection;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Security;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.routing.VirtualHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides the lifecycle, acts as a template model whose get method exposes runtime values by name,
 * and as the URI base provider registered on the locator.
 */
@SuppressWarnings("unused")
public class KShieldConfigApp extends KShieldApplicationBase {

  private static final Logger log = LoggerFactory.getLogger(KShieldConfigApp.class);

  /**
   * Hex token of the newest change time found under /static and /resources; it stays null until
   * start() reaches updateLastModifiedToken.
   */
  private String lastModifiedStaticContent;
  /**
   * The one host this application serves; its scheme, address, port and path also build the URI
   * returned by getURIBase.
   */
  private final KShieldWebHost webHost = new KShieldWebHost();

  /**
   * An application path of "/" attaches the Restlet application at the root of the virtual host.
   */
  public KShieldConfigApp(String host, int port) {
    webHost.setAddress(host);
    webHost.setPort(port);
    webHost.setAppPath("/");
  }

  @Override
  public void start() throws Exception, ServiceException {
    // The finally block resets the logging context even if the info call throws.
    try {
      Logging.setImportantLoggingContext();
      log.info(AppInfo.getDisplayName() + " " + AppInfo.getVersion() + " starting...");
    } finally {
      Logging.resetImportantLoggingContext();
    }

    Security.addProvider(new BouncyCastleProvider());
    initFilePathProvider();

    loadServerConfig();
    // When validation fails, no service or server is started and the caller gets a
    // ConfigInvalidException instead.
    if (config.validate()) {
      importOldClientConfigIfFound();
      // Clears the modified flag so that the load, upgrade and import just done do not count as
      // pending changes.
      config.setModified(false);

      KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
      initCertificateService(locator);
      startApacheDS(locator);
      configureFreemarker("editconfig");
      initSAMLService(locator);
      startLDAPService(locator);
      initLocator(locator);

      // Computed before the server starts, so the first pages already carry the token.
      updateLastModifiedToken();
      startRestletServer();
    } else {
      throw new ConfigInvalidException("invalid configuration.properties files -> <a href=\"logview.page\">see log</a> for details");
    }
  }

  private void initFilePathProvider() throws UnsupportedEncodingException {
    // The class loader returns a percent-encoded URL path, so it is decoded first; for example
    // "/opt/app%20dir/" becomes "/opt/app dir". URLDecoder also turns a '+' into a space.
    String basePath = new File(URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "utf-8")).getAbsolutePath();
    filePathProvider = new BasicFilePathProvider(basePath);
  }

  /**
   * Must run before startRestletServer, because startServer reads the locale provider set here.
   */
  private void initLocator(KeyShieldServiceLocator locator) {
    locator.setApplication(this);
    locator.setUriBaseProvider(this);
    locator.setLocaleProvider(new KShieldLocaleProvider(new Locale("en")));
    locator.setFreemarkerConfig(freemarkerConfig);
    locator.setLicenseServer(KShieldApplication.makeLicenseServer(filePathProvider));
    locator.setAuditConfiguration(new AuditConfiguration(config.getSection("auditLog")));
  }

  /**
   * Takes the later of the two directory times. For example, 1000 and 2500 give 2500, stored as
   * "9c4".
   */
  private void updateLastModifiedToken() {
    long lastModified = DirUtils.findLastChangeInDir(new File(filePathProvider.getPath("/static")));
    long lastModifiedResource = DirUtils.findLastChangeInDir(new File(filePathProvider.getPath("/resources")));
    lastModified = Math.max(lastModified, lastModifiedResource);
    lastModifiedStaticContent = Long.toHexString(lastModified);
  }

  /**
   * If configuration.properties file does not exist, restore it from the last good or previous
   * configuration file before loading.
   *
   * @return true if the configuration has been upgraded or new passwords have been generated
   */
  private boolean loadServerConfig() throws IOException, ConfigValueException {
    boolean newConfig = false;
    config = new AppConfig(filePathProvider);

    ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale("en"), new Utf8ResourceControl());
    config.setMessages(messages);

    File cc = new File(filePathProvider.getPath("configuration.properties"));
    File gc = new File(filePathProvider.getPath("configuration.good"));
    File pc = new File(filePathProvider.getPath("configuration.prev"));

    // A missing file is restored from configuration.good first and falls back to
    // configuration.prev. If neither exists, loading below starts from empty properties.
    if (!cc.exists()) {
      log.info("Configuration file '" + cc.getAbsolutePath() + "' doesn't exist -> try last good configuration.");

      if (gc.exists()) {
        if (log.isDebugEnabled()) {
          log.debug("Found '" + gc.getAbsolutePath() + "' -> use it.");
        }
        FileUtils.tryDelete(cc);
        FileUtils.tryRename(gc, cc);
      } else if (pc.exists()) {
        if (log.isDebugEnabled()) {
          log.debug("Found '" + pc.getAbsolutePath() + "' -> use it.");
        }
        FileUtils.tryDelete(cc);
        FileUtils.tryRename(pc, cc);
      }
    }

    try {
      // Errors are ignored so that a partly invalid file still loads. If load reports failure, an
      // empty Properties set is loaded instead.
      config.setIgnoreErrors(true);
      if (!config.load(cc.getAbsolutePath())) {
        config.load(new Properties());
      }
    } catch (ConfigValueException e) {
      // A value error is fatal only for a file already at the current version. For older versions
      // the exception is swallowed so the upgrade below can convert the values.
      if (config.getInt("configVersion") == AppConfig.CONFIG_VERSION) {
        throw e;
      }
    }

    newConfig = upgradeConfigIfNeeded();

    // A password still set to "default" is replaced with a generated one, and the method then
    // reports a new configuration.
    if ("default".equals(config.get("embeddedLDAPPassword"))) {
      config.set("embeddedLDAPPassword", PasswordGenerator.getRandomPassword("cvcvsdddscvcvsddd"));
      newConfig = true;
    }
    if ("default".equals(config.get("embeddedLDAPManagerPassword"))) {
      config.set("embeddedLDAPManagerPassword", PasswordGenerator.getRandomPassword("cvcvsdddscvcvsddd"));
      newConfig = true;
    }

    return newConfig;
  }

  /**
   * Each branch rebuilds config from the original properties of the loaded file. For example,
   * configVersion 4 calls upgradeFromV4 and returns true. A file at CONFIG_VERSION is left
   * unchanged and returns false, and any other version throws.
   */
  private boolean upgradeConfigIfNeeded() throws ConfigValueException {
    boolean upgraded = false;

    if (config.getInt("configVersion") == 6) {
      config = AppConfig.upgradeFromV6(config.getOriginalConfigProperties(), filePathProvider);
      upgraded = true;
    } else if (config.getInt("configVersion") == 5) {
      config = AppConfig.upgradeFromV5(config.getOriginalConfigProperties(), filePathProvider);
      upgraded = true;
    } else if (config.getInt("configVersion") == 4) {
      config = AppConfig.upgradeFromV4(config.getOriginalConfigProperties(), filePathProvider);
      upgraded = true;
    } else if (config.getInt("configVersion") == 3) {
      config = AppConfig.upgradeFromV3(config.getOriginalConfigProperties(), filePathProvider);
      upgraded = true;
    } else if (config.getInt("configVersion") == 2) {
      config = AppConfig.upgradeFromV2(config.getOriginalConfigProperties(), filePathProvider);
      upgraded = true;
    } else if (config.getInt("configVersion") == 1) {
      // Read before the upgrade, because config is replaced on the next line. The value is then
      // applied to the default client configuration.
      String clientOptions = (String) config.getConfigProperties().get("clientOptions");
      config = AppConfig.upgradeFromV1(config.getOriginalConfigProperties(), filePathProvider);
      if (clientOptions != null) {
        getDefaultClientConfig().getValue("clientOptions").getType().set(clientOptions);
      }
      upgraded = true;
    } else if (config.getInt("configVersion") != AppConfig.CONFIG_VERSION) {
      throw new ConfigValueException("invalidversion",
          "Invalid configVersion value! Expected value 1 - 2",
          "Invalid configVersion value! Expected value 1 - 2");
    }

    return upgraded;
  }

  private void startRestletServer() throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("Starting restlet server...");
    }

    // Starts from a fresh component with no servers, so only the Jetty server added in startServer
    // listens.
    component = new Component();
    component.getServers().clear();
    component.getContext().getParameters().add("reuseAddress", "true");
    component.getClients().add(Protocol.FILE).getContext().getParameters().add("timeToLive", "360000");

    // Remove default host.
    component.getDefaultHost().detach(KShieldConfigRestletApplication.class);
    // Clears all hosts, so the only virtual host is the one built in startServer.
    component.getHosts().clear();

    // Replace default HTTP server with Jetty-based server
    Engine.getInstance().getRegisteredServers().add(new JettyServerHelper(Protocol.HTTP));

    startServer(webHost);

    component.start();
  }

  /**
   * Creates one Jetty server, one virtual host and one Restlet application for the given host. A
   * disabled host returns before anything is added, so the component then starts without servers
   * or hosts.
   */
  private void startServer(KShieldWebHost host) {
    KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
    LocaleProvider localeProvider = locator.getLocaleProvider();

    try {
      Logging.setImportantLoggingContext();
      if (host.isEnabled()) {
        log.info(host + " starting...");
      } else {
        if (log.isDebugEnabled()) {
          log.debug(host + " is disabled -> not starting");
        }
        return;
      }
    } finally {
      Logging.resetImportantLoggingContext();
    }

    JettyServer jettyServer = new JettyServer(component.getContext().createChildContext(), Protocol.HTTP, host.getAddress(), host.getPort(), component);
    component.getServers().add(jettyServer);

    VirtualHost vhost = new VirtualHost(component.getContext());
    List<String> hostnames = host.getHostnames();
    // The host-name string is appended to the domain pattern, so the host matches the address or
    // the listed names.
    String hostnameStr = buildHostnameStr(hostnames);

    if (host.isAllAddresses()) {
      // matches any IPv4 address
      vhost.setHostDomain("(^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]))"
          + hostnameStr);
    } else {
      vhost.setHostDomain(host.getAddress() + hostnameStr);
    }

    // Besides the domain, the port and scheme must also match before a request is routed to the
    // application.
    vhost.setHostPort(Integer.toString(host.getPort()));
    vhost.setHostScheme(host.getScheme());
    component.getHosts().add(vhost);

    EnumSet<KShieldFeature> enabledFeatures = host.getEnabledFeatures();
    KShieldConfigRestletApplication app = new KShieldConfigRestletApplication(host.toString(), filePathProvider, this, freemarkerConfig, this, enabledFeatures);
    // Error pages are rendered by the status service from the same FreeMarker configuration and
    // locale provider.
    app.setStatusService(new KShieldStatusService(freemarkerConfig, localeProvider, this));

    vhost.attach(host.getAppPath(), app);
  }

  /**
   * Resolves a template variable by name and returns null for any unknown name. Memory values are
   * whole MiB from integer division, for example 268435456 bytes / 1048576 = 256.
   */
  public TemplateModel get(String property) throws TemplateModelException {
    switch (property) {
      case "stms":
        return new SimpleScalar(lastModifiedStaticContent);
      case "appversion":
        return new SimpleScalar(getVersion());
      case "appbuild":
        return new SimpleScalar("2025-04-07 15:47:50");
      case "appname":
        return new SimpleScalar(getName());
      case "osname":
        return new SimpleScalar(System.getProperty("os.name"));
      case "appdesc":
        return new SimpleScalar(getDescription());
      case "adminNotifications":
        return new SimpleCollection(adminNotifications.values());
      case "memTotal":
        return new SimpleNumber(Runtime.getRuntime().totalMemory() / (1024 * 1024));
      case "memUsed":
        return new SimpleNumber((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024));
      case "memMax":
        return new SimpleNumber(Runtime.getRuntime().maxMemory() / (1024 * 1024));
      case "configChanges":
        return new SimpleNumber(config.getModificationCount());
      case "restartReason":
        String msg = "";
        return new SimpleScalar(msg);
      default:
        return null;
    }
  }

  /**
   * Always returns false, so templates treat this model as a non-empty hash.
   */
  public boolean isEmpty() throws TemplateModelException {
    return false;
  }

  public void sendAdminMessage(String subjectText, String bodyText) {
  }

  /**
   * The component is null when start() failed before the server was built, and then only the
   * services are stopped. An exception from any step is logged, and the remaining steps are
   * skipped.
   */
  @Override
  public void stop(Exception reason) {
    try {
      if (component != null) {
        component.stop();
      }
      log.debug("restlet stopped");

      KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
      stopLDAPService(locator);
      stopApacheDS(locator);

    } catch (Exception e) {
      log.error("Failed to stop restlet engine: ", e);
    }
  }

  @Override
  public boolean isStopping() {
    return false;
  }

  @Override
  public String getURIBase(KShieldFeature feature, String connectedTo) {
    // Built from the web host, whatever the feature; a wildcard address gets the connected one.
    return WebInterfaceUtils.replaceWildcardAddress(
        webHost.getScheme() + "://" + webHost.getAddress() + ":" + webHost.getPort() + webHost.getAppPath(), connectedTo);
  }

  @Override
  public String getLastModifiedStaticContent() {
    return lastModifiedStaticContent;
  }

  public void licensesUpdated() {
  }

  @Override
  public void restart() {
  }

  @Override
  public void resetApacheDSDatabase(Messages msgs) {
  }

  /**
   * Reports a fixed set holding only ADMIN. EnumSet.of builds a new modifiable set on each call,
   * so callers cannot change later results.
   */
  @Override
  public Set<KShieldFeature> getEnabledFeatures() {
    return EnumSet.of(KShieldFeature.ADMIN);
  }
}
