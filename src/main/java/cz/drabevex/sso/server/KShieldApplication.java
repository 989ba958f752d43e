/*
 * Runs the server's lifecycle: start loads and, if needed, upgrades the on-disk configuration,
 * registers services with the KeyShieldServiceLocator singleton, starts licensing, LDAP, SSO
 * services and the Restlet/Jetty web hosts, then saves the configuration that worked. Stop tears
 * these down in roughly reverse order and, when a restart was requested, asks the owning
 * KShieldService to start again. Feature flags in enabledFeatures, the menu, the per-feature URI
 * bases and the static-content token are shared state that start fills and that template lookups
 * through get read. Licensing updates can narrow enabledFeatures at any time through
 * licensesUpdated.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.license.LicenseRefreshTask;
import cz.drabevex.libs.license.LicenseServer;
import cz.drabevex.libs.license.LicensingMonitor;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.util.DirUtils;
import cz.drabevex.logging.Logging;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.sso.cert.CertificateAuthority;
import cz.drabevex.sso.cert.CertificateAuthorityImpl;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.metrics.Metrics;
import cz.drabevex.sso.server.restlet.APIAuthorizationService;
import cz.drabevex.sso.server.restlet.FallbackApp;
import cz.drabevex.sso.server.restlet.JettyServer;
import cz.drabevex.sso.server.restlet.JettyServerHelper;
import cz.drabevex.sso.server.restlet.JettyUtils;
import cz.drabevex.sso.server.restlet.KShieldLocaleProvider;
import cz.drabevex.sso.server.restlet.KShieldRestletApplication;
import cz.drabevex.sso.server.restlet.KShieldStatusService;
import cz.drabevex.sso.server.restlet.StartupApp;
import cz.drabevex.sso.server.restlet.TestWebSocketHandler;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.ApacheDSService;
import cz.drabevex.sso.services.AuthCertService;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.StatsService;
import cz.drabevex.sso.services.WebInterfaceUtils;
import cz.drabevex.sso.services.dynamicgroups.InMemoryDynamicGroupService;
import cz.drabevex.sso.services.impl.AcmeChallengeServiceImpl;
import cz.drabevex.sso.services.impl.AuthCertServiceImpl;
import cz.drabevex.sso.services.impl.RrdStatsService;
import cz.drabevex.sso.services.impl.ServiceProviderImpl;
import cz.drabevex.sso.services.impl.ldap.LDAPServiceImpl;
import cz.drabevex.sso.utils.LicenseUtil;
import cz.drabevex.utils.FileUtils;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.BooleanModel;
import freemarker.template.SimpleCollection;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;

import javax.crypto.Cipher;

import org.apache.xml.security.Init;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.routing.VirtualHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KShieldApplication extends KShieldApplicationBase {
	
	static final Logger log = LoggerFactory.getLogger(KShieldApplication.class);
	

	/**
	 * Lifecycle phases; RESTARTING differs from STOPPING so that stop still runs after restart
	 * sets it, while a second stop during STOPPING is ignored.
	 */
	enum State { STOPPED, STARTING, RESTARTING, STOPPING, RUNNING }
	
	/**
	 * Created in startLicensing; get, the license helpers and initLocator all dereference it, so
	 * they must not run before start reaches that step.
	 */
	private LicensingMonitor licensingMonitor = null;
	/**
	 * Set by restart and by loading a configuration.new file; stop reads it to decide whether to
	 * start the service again, and a successful start clears it.
	 */
	boolean restartFlag = false;
	/**
	 * Only start, stop and restart change it; isStopping reports STOPPING and RESTARTING alike.
	 */
	State state = State.STOPPED;
	final KShieldService service;
	/**
	 * Hex string of the newest modification time under the static and resources directories,
	 * exposed to templates as "stms".
	 */
	private String lastModifiedStaticContent;
	/**
	 * Filled by each enabled web host as startServer runs, and read by getURIBase.
	 */
	private final EnumMap<KShieldFeature, String> uriBases = new EnumMap<>(KShieldFeature.class);
	/**
	 * Navigation entries exposed to templates as "appMenu"; filled by initMenu and adjusted as the
	 * embedded LDAP server starts or stops.
	 */
	private final Menu menu = new Menu();
	/**
	 * Runs the periodic license refresh; stop cancels it.
	 */
	final Timer licenseRefreshTimer = new Timer();
	/**
	 * Starts as every feature; updateLicensingInfo then removes those the license does not allow
	 * and adds back those it does.
	 */
	private EnumSet<KShieldFeature> enabledFeatures = EnumSet.copyOf(KShieldFeature.ALL_FEATURES);


	
	public KShieldApplication(KShieldService service) {
		this.service = service;
		
	}

	/**
	 * The order of steps matters: the file path provider must exist before metrics and config
	 * loading, the config must validate before anything else, locator services must be set before
	 * web hosts read them, and the startup placeholder host is removed only once every real
	 * service is running.
	 */
	@Override
	public void start() throws Exception, ServiceException {
		// The version banner is logged inside the important-logging context, and the finally block
		// resets that context even if logging throws.
		state = State.STARTING;
		try { 
			Logging.setImportantLoggingContext();
			log.info(AppInfo.getDisplayName() + " " + AppInfo.getVersion() + " starting...");
		} finally {
			Logging.resetImportantLoggingContext();
		}
		
		// Registers Bouncy Castle as a JCA provider before any certificate or crypto service is
		// created.
		Security.addProvider(new BouncyCastleProvider());

		initFilePathProvider();
		
		Metrics.init(Paths.get(filePathProvider.getPath("")));

		// True when the loaded configuration differs from the file on disk (new file, upgrade or
		// generated passwords), so it must be written back after a successful start.
		boolean newConfig = loadServerConfig();

		if(config.validate()) {
			importOldClientConfigIfFound();

			if(log.isDebugEnabled()) 
				log.debug("Starting system provider...");


			KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();

			if(config.getBoolean("x-enableRrdStats")) {
				locator.setStatsService(new RrdStatsService(new File(filePathProvider.getPath("stats/rrd"))));
			}
			
			locator.setAuditConfiguration(new AuditConfiguration(config.getSection("auditLog")));
			locator.getLogService().configure(config.getSection("logging"), config.getInstances("syslog"));
			
			Init.init();

			initMenu();

			initCertificateService(locator);
			
			configureFreemarker("dynamic");

			startLicensing();

			ssoServices = ServiceProviderImpl.getInstance(this, alertService);
			
			initLocator(locator);
			
			initAPIAuthService(locator);

			// These checks see enabledFeatures as updateLicensingInfo last left it; on the first
			// start it is still the full set, because licensing is applied later in
			// initSSOServices.
			if(enabledFeatures.contains(KShieldFeature.SAML)){
				initSAMLService(locator);
				initSAMLSPService(locator);
			}
			
			if(enabledFeatures.contains(KShieldFeature.OIDC)){
				initOIDCService(locator);
			}
			
			if(enabledFeatures.contains(KShieldFeature.JWT)){
				initJwtService(locator);
			}

			// The LDAP service is started before the dynamic group service and the SSO services,
			// because both take it as input.
			LDAPServiceImpl ldapService = startLDAPService(locator);
			locator.setDynamicGroupService(new InMemoryDynamicGroupService(ldapService, 
					config.getInstances("dynamicgroups"),
					config.getGroupInstances("dynamicgroups_ug"), 
					config.getInstances("dynamicgroups_sg")));
			
			initSSOServices(ldapService);
			
			updateLastModifiedToken();

			// Web hosts are started after the SSO services are initialized but before they are
			// started, so requests are already served by the startup host until removeStartupHost
			// runs.
			startRestletServer();

			startApacheDS(locator);

			startSSOServices();
			
			// configuration.good is written only after everything above succeeded, so
			// loadServerConfig can fall back to it when configuration.properties is missing.
			config.save(filePathProvider.getPath("configuration.good"));
			// Persists upgrades, a promoted configuration.new and generated passwords, then clears
			// the modified mark so the saved state counts as unchanged.
			if(newConfig) {
				config.save(filePathProvider.getPath("configuration.properties"));
				config.setModified(false);
			}
			
			removeStartupHost();

			restartFlag = false;
			state = State.RUNNING;
		} else {
			// Validation details are written to the log by config.validate, so the message points
			// the admin to the log view.
			throw new ConfigInvalidException("invalid configuration.properties files -> <a href=\"logview.page\">see log</a> for details");
		}
	}
	
	/**
	 * Index 0 is the StartupApp host, since startRestletServer clears the host list and attaches
	 * it first; updateHosts applies the removal to the running component.
	 */
	private void removeStartupHost() throws Exception {
		component.getHosts().remove(0);
		component.updateHosts();			
	}


	/**
	 * Guarded by state so a repeated call while already STOPPING does nothing; a call after
	 * restart (state RESTARTING) proceeds.
	 */
	@Override
	public void stop(Exception reason) {
		if(state != State.STOPPING) {
			state = State.STOPPING;
			
			
			if(log.isDebugEnabled()) 
				log.debug("stopping...");			
			// Cancelling the timer first stops license refreshes from running against services
			// that are being torn down.
			licenseRefreshTimer.cancel();
			try {
				if(component != null) 
					component.stop();
				if(log.isDebugEnabled()) 
					log.debug("restlet stopped");
				
				// Short pause after stopping the Restlet component; an interruption is ignored so
				// teardown continues.
				try {
					Thread.sleep(50); 
				} catch (InterruptedException e) {
					// ignore
				}
			} catch (Exception e) {
				log.error("Failed to stop restlet engine: ", e);
			}
			
			KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
			
			StatsService statsService = locator.getStatsService();
			if(statsService != null)
				statsService.stop();
			
			if(ssoServices != null)
				ssoServices.stop();
			
			if(statsCollector != null)
				statsCollector.stop();
	
			// LDAP and the embedded directory are stopped after the SSO services and stats
			// collector that use them.
			stopLDAPService(locator);
			
			stopApacheDS(locator);
			
			// Restart happens from inside stop so the new start follows a complete teardown; a
			// failure is only logged.
			if(restartFlag) {
				try {
					service.start(reason);
				} catch (Exception e) {
					log.error("Failed to restart " + getName(), e);
				}
			}
		}	
	}
	/**
	 * Adds an "Embedded LDAP" entry under "About" only when the base class actually started the
	 * embedded directory and returned it.
	 */
	@Override
	protected ApacheDSService startApacheDS(KeyShieldServiceLocator locator) {
		ApacheDSService apacheDS = super.startApacheDS(locator);
		if (apacheDS != null) {
			menu.add("About", new MenuEntry("Embedded LDAP", "user-management.page", "nav-user-management"));
		}
		return apacheDS;
	}

	/**
	 * The menu entry is removed before the directory stops so pages rendered during shutdown no
	 * longer link to it.
	 */
	@Override
	protected void stopApacheDS(KeyShieldServiceLocator locator) {
		menu.remove("Embedded LDAP");
		super.stopApacheDS(locator);
	}
	
	/**
	 * Marks the restart and hands the work to a new thread, so the caller returns at once; stop
	 * will then see restartFlag set.
	 */
	@Override
	public void restart() {
		if(log.isDebugEnabled()) 
			log.debug("restart requested");
		restartFlag = true;
		state = State.RESTARTING;
		new Thread(new RestartTask()).start();
	}
	
	/**
	 * Base directory is where the system class loader resolves "."; the URL path is decoded as
	 * UTF-8 so an encoded "%20" becomes a space before the path is made absolute.
	 */
	void initFilePathProvider() throws UnsupportedEncodingException {
		String basePath = new File(URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "utf-8")).getAbsolutePath();
		filePathProvider = new BasicFilePathProvider(basePath);
	}
	
	/**
	 * Reads statistics timing from config, starts the collector, wires monitors, applies licensing
	 * and checks the JCE policy before initializing the SSO services with the LDAP service.
	 */
	void initSSOServices(LDAPServiceImpl ldapService) throws NoSuchAlgorithmException {
		int statsStepSeconds = config.getInt("statsStepSeconds");
		int statsStepCount = config.getInt("statsStepCount");
		long statsAutoSaveFreqSeconds = config.getInt("statsAutoSaveFreqSeconds");

		statsCollector.start(filePathProvider.getPath("stats"), statsAutoSaveFreqSeconds, statsStepCount, statsStepSeconds);

		ssoServices.setConnectionMonitor(statsCollector);
		ssoServices.addSSOMonitor(statsCollector);
		// The audit monitor is added only when authentication auditing is enabled in the audit
		// configuration set during start.
		if(KeyShieldServiceLocator.getInstance().getAuditConfiguration().isAuditAuthEnabled()) {
			ssoServices.addSSOMonitor(new SSOAuditLogMonitor());
		}
		ssoServices.setProperty("messageStorePath", filePathProvider.getPath("db/messages/"));
		ssoServices.setProperty("keyStorePath", filePathProvider.getPath("keys"));
		
		updateLicensingInfo();

		// A maximum AES key length below 256 means the JVM runs with limited crypto policy, so a
		// startup warning is recorded.
		boolean unlimited = (Cipher.getMaxAllowedKeyLength("AES") >= 256);
		if(!unlimited) {
			// The warning text and download link are chosen by the Java version prefix, for
			// example "1.7.0_80" selects the first message.
			if (System.getProperty("java.version").startsWith("1.7.")) {
				alertService.getStartupMessages().addWarning("cryptopolicy", "Java Cryptography Extension (JCE) <a href=\"http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html\">Unlimited Strength Jurisdiction Policy Files</a> are not installed. Cryptography is limited. Keystores using password longer than 7 characters will not work.");				
			} else {
				alertService.getStartupMessages().addWarning("cryptopolicy", "Java Cryptography Extension (JCE) <a href=\"http://www.oracle.com/technetwork/java/javase/downloads/jce8-download-2133166.html\">Unlimited Strength Jurisdiction Policy Files</a> are not installed. Cryptography is limited. Keystores using password longer than 7 characters will not work.");				
			}
		}
		ssoServices.init(ldapService);
	}
	
	void startSSOServices() throws ServiceException {
		ssoServices.start();
	}
	
	/**
	 * Publishes this application and its shared objects through the service locator; it needs
	 * licensingMonitor and freemarkerConfig, so it runs after startLicensing and
	 * configureFreemarker.
	 */
	void initLocator(KeyShieldServiceLocator locator) {
		locator.setLicenseServer(licensingMonitor.getLicenseServer());
		locator.setStatsCollector(statsCollector);
		locator.setSSOServiceProvider(ssoServices);				
		locator.setApplication(this);
		locator.setUriBaseProvider(this);
		locator.setLocaleProvider(new KShieldLocaleProvider(new Locale("en")));
		locator.setFreemarkerConfig(freemarkerConfig);
		locator.setAcmeChallengeService(new AcmeChallengeServiceImpl());
	}
	
	/**
	 * Always installs the API authorization service; the certificate-issuing service is created
	 * only when an "apiCertificate" alias is configured.
	 */
	void initAPIAuthService(KeyShieldServiceLocator locator) throws InvalidParamException {
		APIAuthorizationService apiAuthService = new APIAuthorizationService(config);
		locator.setApiAuthService(apiAuthService);

		String apiCaAlias = config.get("apiCertificate");
		if(apiCaAlias != null) {
			int apiCertValidity = config.getInt("apiCertValidity");
			int notBeforeSkew = config.getInt("apiCertNotBeforeSkew");
			CertificateService certService = locator.getCertificateService();
			// The API CA uses the "ca" key store with the configured alias, and the same store's
			// password is handed to the issuing service.
			CertificateAuthority apiCa = new CertificateAuthorityImpl(certService.getStore("ca"), apiCaAlias);
			
			AuthCertService authCertService = new AuthCertServiceImpl(apiCa, certService.getStorePassword("ca"), apiCertValidity, notBeforeSkew);
			locator.setAuthCertService(authCertService);
		} else {
			// Explicitly clears any issuing service left in the locator when no API certificate
			// alias is set.
			locator.setAuthCertService(null);
		}				
	}
	
	/**
	 * Takes the newer of the two directory timestamps, for example 4096 from static and 255 from
	 * resources gives 4096, stored as "1000".
	 */
	void updateLastModifiedToken() {
		long lastModified = DirUtils.findLastChangeInDir(new File(filePathProvider.getPath("/static")));
		long lastModifiedResource = DirUtils.findLastChangeInDir(new File(filePathProvider.getPath("/resources")));
		lastModified = Math.max(lastModified, lastModifiedResource);
		lastModifiedStaticContent = Long.toHexString(lastModified);
	}
	
	
	/**
	 * The "Start" entry is offered only while no LDAP instance is configured; the remaining
	 * entries are always added in this order.
	 */
	void initMenu() {
		if(noAuthMethodsConfigured()) {
			menu.add(new MenuEntry("Start", "welcome.page", "nav-start"));
		}		
		menu.add(new MenuEntry("Who is", "whois.page", "nav-who-is"));
		menu.add(new MenuEntry("Users", "userlist.page", "nav-users"));
		menu.add(new MenuEntry("Statistics", "stats.page", "nav-statistics"));
		menu.add(new MenuEntry("Diagnostic Log", "logview.page", "nav-logs"));
		menu.add(new MenuEntry("Audit log", "audit.page", "nav-audit"));
		menu.add(new MenuEntry("Message", "message.page", "nav-message"));
		menu.add(new MenuEntry("Downloads", "download.page", "nav-downloads"));
		menu.add(new MenuEntry("Configuration", "config.page", "nav-configuration"));
		menu.add(new MenuEntry("Certificates", "ca.page", "nav-certificates"));
		menu.add(new MenuEntry("LDAP Viewer", "ldapviewer.page", "nav-ldapviewer"));
		menu.add(new MenuEntry("Documentation", "docs.page", "nav-docs"));
		menu.add(new MenuEntry("About", "about.page", "nav-about"));
	}

	/**
	 * Treats the presence of at least one "ldap" instance as an authentication method; an empty
	 * list returns true.
	 */
	@Override
	public boolean noAuthMethodsConfigured() {
		boolean ret = true;

		List<ConfigSection> ldapInstances = config.getInstances("ldap");
		if(!ldapInstances.isEmpty()) {
			ret = false;
		}
		return ret;
	}	
	
	
	
	/**
	 * A configuration.new file wins over configuration.properties; otherwise the current file is
	 * loaded, restored from the good or previous copy if missing, and upgraded. Default embedded
	 * LDAP passwords are replaced with random ones in either case.
	 */
	boolean loadServerConfig() throws IOException, ConfigValueException {
		boolean newConfig = false;
		
		config = new AppConfig(filePathProvider);
		config.setMessages(getEnMessages());

		boolean newConfigLoaded = false;
		// A value error is rethrown only for a file already at the current version; a file from
		// another version is treated as stale and deleted.
		try {
			newConfigLoaded = config.load(filePathProvider.getPath("configuration.new"));
		} catch(ConfigValueException e) {
			if(config.getInt("configVersion") == AppConfig.CONFIG_VERSION) {
				throw e;
			}
			// this may be only from old version 
			log.error("Invalid version of configuration.new file found -> deleting");
			File nc = new File(filePathProvider.getPath("configuration.new"));
			FileUtils.tryDelete(nc);
		}		


		// The current file is rotated to configuration.prev and the new file is deleted; the
		// loaded values reach configuration.properties when start saves them after success.
		if(newConfigLoaded) {
			if(log.isDebugEnabled()) 
				log.debug("Found updated configuration file (configuration.new) -> loading ...");
			File nc = new File(filePathProvider.getPath("configuration.new"));
			File cc = new File(filePathProvider.getPath("configuration.properties"));
			File pc = new File(filePathProvider.getPath("configuration.prev"));
			
			if(cc.exists()) {
				FileUtils.tryDelete(pc);
				FileUtils.tryRename(cc, pc);
			}
			
			FileUtils.tryDelete(nc);
			
			// Raising restartFlag here is cleared again at the end of a successful start.
			restartFlag = true;
			newConfig = true;
		} else {
			File cc = new File(filePathProvider.getPath("configuration.properties"));
			File gc = new File(filePathProvider.getPath("configuration.good"));
			File pc = new File(filePathProvider.getPath("configuration.prev"));
			// When configuration.properties is missing, configuration.good is preferred over
			// configuration.prev as the replacement.
			if(!cc.exists()) {
				log.info("Configuration file '" + cc.getAbsolutePath() + "' doesn't exist -> try last good configuration.");
				if(gc.exists()) {
					if(log.isDebugEnabled()) 
						log.debug("Found '" + gc.getAbsolutePath() + "' -> use it.");
					FileUtils.tryDelete(cc);
					FileUtils.tryRename(gc, cc);					
				} else if(pc.exists()) { 
					if(log.isDebugEnabled()) 
						log.debug("Found '" + pc.getAbsolutePath() + "' -> use it."); 
					FileUtils.tryDelete(cc);
					FileUtils.tryRename(pc, cc);
				}					
			}
					
			// If the file cannot be loaded, an empty property set is loaded instead so defaults
			// apply.
			try {
				if(!config.load(cc.getAbsolutePath())) {
					config.load(new Properties());
				}
			} catch(ConfigValueException e) {
				// Errors in an older-version file are swallowed so that upgradeConfigIfNeeded can
				// still convert it.
				if(config.getInt("configVersion") == AppConfig.CONFIG_VERSION) {
					throw e;
				}
			}
			
			newConfig = upgradeConfigIfNeeded();		
		}
		
		// Each password still set to "default" gets a freshly generated value and marks the config
		// for saving.
		if("default".equals(config.get("embeddedLDAPPassword"))) {
			config.set("embeddedLDAPPassword", PasswordGenerator.getRandomPassword("cvcvsdddscvcvsddd"));
			newConfig = true;
		}
		if("default".equals(config.get("embeddedLDAPManagerPassword"))) {
			config.set("embeddedLDAPManagerPassword", PasswordGenerator.getRandomPassword("cvcvsdddscvcvsddd"));
			newConfig = true;
		}
		
		return newConfig;
	}


	/**
	 * Replaces config with an upgraded instance built from the original properties; each supported
	 * old version has its own upgrade path, the current version passes through unchanged, and any
	 * other version throws.
	 */
	private boolean upgradeConfigIfNeeded() throws ConfigValueException {
		boolean upgraded = false;
		
		if(config.getInt("configVersion") == 8) {
			config = AppConfig.upgradeFromV8(config.getOriginalConfigProperties(), filePathProvider);
			upgraded = true;
		} else if(config.getInt("configVersion") == 7) {
			config = AppConfig.upgradeFromV7(config.getOriginalConfigProperties(), filePathProvider);
			upgraded = true;
		} else if(config.getInt("configVersion") == 6) {
			config = AppConfig.upgradeFromV6(config.getOriginalConfigProperties(), filePathProvider);
			upgraded = true;
		} else if(config.getInt("configVersion") == 5) {
			config = AppConfig.upgradeFromV5(config.getOriginalConfigProperties(), filePathProvider);
			upgraded = true;
		} else if(config.getInt("configVersion") == 4) {
			config = AppConfig.upgradeFromV4(config.getOriginalConfigProperties(), filePathProvider);
			upgraded = true;
		} else if(config.getInt("configVersion") == 3) {
			config = AppConfig.upgradeFromV3(config.getOriginalConfigProperties(), filePathProvider);
			upgraded = true;
		} else if(config.getInt("configVersion") == 2) {
			config = AppConfig.upgradeFromV2(config.getOriginalConfigProperties(), filePathProvider);
			upgraded = true;
		} else if(config.getInt("configVersion") == 1) {
			// For version 1 the raw clientOptions value is read before the upgrade and written
			// into the default client configuration afterwards.
			String clientOptions = (String) config.getConfigProperties().get("clientOptions"); 
			config = AppConfig.upgradeFromV1(config.getOriginalConfigProperties(), filePathProvider);
			if(clientOptions != null)
				getDefaultClientConfig().getValue("clientOptions").getType().set(clientOptions);
			upgraded = true;
		} else if(config.getInt("configVersion") == AppConfig.CONFIG_VERSION) {
			//according to present version
		} else {
			throw new ConfigValueException("invalidversion", "Invalid configVersion value! Expected value 1 - 2", "Invalid configVersion value! Expected value 1 - 2");
		}

		return upgraded;
	}

	/**
	 * Refreshes license state once immediately, then every 15 minutes.
	 */
	void startLicensing() {
		if(log.isDebugEnabled()) 
			log.debug("Starting licensing monitor...");

		LicenseServer licenseServer = KShieldApplication.makeLicenseServer(filePathProvider);
		licensingMonitor = new LicensingMonitor(this, licenseServer, templateService, this);
		
		licensingMonitor.refresh();
		// 1000 ms times 60 times 15 gives 900000 ms; the same value is the first delay and the
		// period.
		long licenseRefreshInterval = 1000 * 60 * 15;	
		licenseRefreshTimer.schedule(new LicenseRefreshTask(licensingMonitor), licenseRefreshInterval, licenseRefreshInterval);
	}
	
	/**
	 * Static so license handling can be built from a file path provider alone; it creates the
	 * license directory if needed and lists the quantities the license server tracks.
	 */
	static public LicenseServer makeLicenseServer(FilePathProvider filePathProvider) {
		String [] quantities = {"quantity", "yellowMessage", "saml", "jwt", "radiusClient", "radiusServer", "redirect", "ntfy"};
		String licensePath = filePathProvider.getPath("license");
		FileUtils.tryMkdirs(new File(licensePath));
		LicenseServer licenseServer = new LicenseServer(quantities, "kshield", licensePath);
		licenseServer.setAppMaintenanceDate(LicenseUtil.getMaintenanceDate());
		licenseServer.setDefaultMaintenanceEndDate(LicenseUtil.getDefaultMaintenanceEndDate());
		licenseServer.setKey("LICENSE_KEY_PLACEHOLDER");
		return licenseServer;
	}

	/**
	 * Builds a fresh Restlet Component with no default servers or hosts, registers Jetty helpers
	 * for HTTP and HTTPS, then adds the startup host first, one host per configured web host, the
	 * fallback host last, and starts the component.
	 */
	void startRestletServer() throws Exception {
		if(log.isDebugEnabled()) 
			log.debug("Starting restlet server...");
		component = new Component();
		component.getServers().clear();
		component.getContext().getParameters().add("reuseAddress", "true");
		component.getClients().add(Protocol.FILE).getContext().getParameters().add("timeToLive", "360000");
		component.getDefaultHost().detach(KShieldRestletApplication.class);
		component.getHosts().clear();
		
		// Registers Jetty helpers with the Restlet engine for both protocols before any
		// JettyServer is created.
		Engine.getInstance().getRegisteredServers().add(new JettyServerHelper(org.restlet.data.Protocol.HTTP));
		Engine.getInstance().getRegisteredServers().add(new JettyServerHelper(org.restlet.data.Protocol.HTTPS));

		List<ConfigSection> hosts = config.getInstances("webHost");

		// The startup host must be added first because removeStartupHost later removes host index
		// 0.
		attachStartupHost();
		
		for (ConfigSection cs : hosts) {
			startServer(cs);
		}
		// Added after every configured host, so it sits last in the host list.
		attachFallbackHost();		
		component.start();
	}

	private void attachStartupHost() {
		VirtualHost vhost = new VirtualHost(component.getContext());
		component.getHosts().add(vhost);
		vhost.attach("", new StartupApp());
	}

	private void attachFallbackHost() {
		VirtualHost vhost = new VirtualHost(component.getContext());
		component.getHosts().add(vhost);
		vhost.attach("", new FallbackApp());
	}

	/**
	 * Creates one Jetty server and one virtual host per enabled web host; a disabled host returns
	 * before anything is added to the component.
	 */
	private void startServer(ConfigSection cs) throws InvalidParamException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
		LocaleProvider localeProvider = locator.getLocaleProvider();

		KShieldWebHost host = new KShieldWebHost(cs, enabledFeatures);

		try {
			Logging.setImportantLoggingContext();
			if(host.isEnabled()) {
				log.info(host + " starting...");
			} else {
				if(log.isDebugEnabled()) log.debug(host + " is disabled -> not starting");
				return;
			}
		} finally {
			Logging.resetImportantLoggingContext();
		}

			
		JettyServer jettyServer;
		// HTTPS hosts get their TLS key from the "ca" store under the alias named in
		// httpsCertificate.
		if(host.isSsl()) {
			jettyServer = new JettyServer(component.getContext().createChildContext(), org.restlet.data.Protocol.HTTPS, host.getAddress(), host.getPort(), component);
			CertificateService certService = locator.getCertificateService();
			JettyUtils.configureSsl(jettyServer, certService, "ca", cs.get("httpsCertificate"));
		} else {
			jettyServer = new JettyServer(component.getContext().createChildContext(), org.restlet.data.Protocol.HTTP, host.getAddress(), host.getPort(), component);
		}
		jettyServer.add(TestWebSocketHandler.class);
		component.getServers().add(jettyServer);
		
		VirtualHost vhost = makeVirtualHost(host, cs);
		component.getHosts().add(vhost);
		
		EnumSet<KShieldFeature> hostFeatures = host.getEnabledFeatures();
		// Records this host's URI base per feature before the application is attached.
		host.updateURIBase(uriBases);
		KShieldRestletApplication app = new KShieldRestletApplication(host.toString(), filePathProvider, this, freemarkerConfig, config, hostFeatures);
		app.setStatusService(new KShieldStatusService(freemarkerConfig, localeProvider, this));
		vhost.attach(host.getAppPath(), app);

	}

	/**
	 * Builds host domain and port patterns from the host's own address and port plus any extra
	 * "hostnames" entries, warning at startup when none are given and "noHostnames" is not set.
	 */
	private VirtualHost makeVirtualHost(KShieldWebHost host, ConfigSection cs) {
		VirtualHost vhost = new VirtualHost(component.getContext());
		List<String> hostnames = cs.getValues("hostnames");
		
		List<String> hosts = new ArrayList<>();
		List<String> ports = new ArrayList<>();
		parseHostsAndPorts(hostnames, hosts, ports);
		String hostnameStr = buildHostnameStr(hosts);
		
		if(hostnameStr.isEmpty() && !cs.getBoolean("noHostnames")) {
			alertService.getStartupMessages().addWarning("webHost/" + cs.getInstanceID(), "No hostname defined for web interface '" + cs.getInstanceID() + "' to allow access using URL other than " + host + " open interface <a href=\"#showWebInterface/" + cs.getInstanceID() + "\">configuration</a> and add a hostname or check 'no additional hostnames' option.");
		}
		// When listening on all addresses, the domain pattern accepts any dotted IPv4 address with
		// octets 0 to 255, plus the extra hostnames.
		if(host.isAllAddresses()) {
			vhost.setHostDomain("(^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]))" + hostnameStr);
		} else {
			vhost.setHostDomain(host.getAddress() + hostnameStr);
		}
		// The port pattern combines the host's own port with the ports taken from the hostnames
		// entries.
		vhost.setHostPort(Integer.toString(host.getPort()) + buildHostnameStr(ports));
		vhost.setHostScheme(host.getScheme());
		return vhost;
	}

	/**
	 * Splits each entry at its first colon, so "portal:8443" adds "portal" to hosts and "8443" to
	 * ports; an entry with no colon adds only a host, so the two lists can differ in length.
	 */
	private void parseHostsAndPorts(List<String> hostnames, List<String> hosts, List<String> ports) {
		if(hostnames != null) {
			for(String hostname : hostnames) {
				int col = hostname.indexOf(':');
				if(col != -1) {
					String host = hostname.substring(0, col);
					String port = hostname.substring(col+1);
					hosts.add(host);
					ports.add(port);
				} else {
					hosts.add(hostname);
				}
			}
		}
	}
	
	/**
	 * Template model lookup for the page templates; unknown property names return null.
	 */
	public TemplateModel get(String property) throws TemplateModelException {
		// Memory values are reported in whole megabytes by integer division, so 536870912 bytes
		// gives 512.
		final int MEGABYTE = 1024*1024;
		
		switch (property) {
		case "stms":return new SimpleScalar(lastModifiedStaticContent);
		case "licenseCount": return getLicenseCountModel();
		case "licenseCustomer": return getLicenseCustomerModel();
		case "licenses": return new SimpleSequence(licensingMonitor.getLicenseServer().getLicenses());
		case "appversion": return new SimpleScalar(getVersion());
		case "appbuild": return new SimpleScalar("2025-04-07 15:47:50");
		case "appname": return new SimpleScalar(getName());
		case "osname": return new SimpleScalar(System.getProperty("os.name"));
		case "appdesc": return new SimpleScalar(getDescription());
		case "connectedAgentCount": return new SimpleNumber(ssoServices.getConnectedAgentCount());
		case "authAgentCount": return new SimpleNumber(ssoServices.getSSOService().getUserCount());
		case "jwtEnabled": return new BooleanModel(enabledFeatures.contains(KShieldFeature.JWT), BeansWrapper.getDefaultInstance());
		case "samlEnabled": return new BooleanModel(enabledFeatures.contains(KShieldFeature.SAML), BeansWrapper.getDefaultInstance());
		case "oidcEnabled": return new BooleanModel(enabledFeatures.contains(KShieldFeature.OIDC), BeansWrapper.getDefaultInstance());
		case "radiusClientEnabled": return new BooleanModel(enabledFeatures.contains(KShieldFeature.RADIUSCLIENT), BeansWrapper.getDefaultInstance());
		case "radiusServerEnabled": return new BooleanModel(enabledFeatures.contains(KShieldFeature.RADIUSSERVER), BeansWrapper.getDefaultInstance());
		case "ntfyEnabled": return new BooleanModel(enabledFeatures.contains(KShieldFeature.NTFY), BeansWrapper.getDefaultInstance());
		case "redirectEnabled": return new BooleanModel(enabledFeatures.contains(KShieldFeature.REDIRECT), BeansWrapper.getDefaultInstance());
		case "adminNotifications": return new SimpleCollection(adminNotifications.values());
		case "appMenu": return new SimpleCollection(menu.getEntries());
		case "memTotal": return new SimpleNumber(Runtime.getRuntime().totalMemory() / MEGABYTE);
		case "memUsed": return new SimpleNumber((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MEGABYTE);
		case "memMax": return new SimpleNumber(Runtime.getRuntime().maxMemory() / MEGABYTE);
		case "configChanges": return new SimpleNumber(config.getModificationCount());
		// Gives the message of the last restart reason, or a null scalar when there is none.
		case "restartReason": {
			String msg;
			if(restartReason == null) {
				msg = null;
			} else {
				msg = restartReason.getMessage();
			}
			return new SimpleScalar(msg);
		}
		default: return null;
		}
	}

	/**
	 * Prefers the license company name, then the customer name, and shows "Unregistered DEMO" when
	 * both are empty or null.
	 */
	private TemplateModel getLicenseCustomerModel() {
		String companyName = licensingMonitor.getCompanyName(); 
		if(companyName != null && !companyName.isEmpty())
			return new SimpleScalar(companyName);
		String customerName = licensingMonitor.getCustomerName();
		if(customerName == null || customerName.isEmpty()) {
			customerName = "Unregistered DEMO";
		}
		return new SimpleScalar(customerName);
	}

	/**
	 * Reports at least 5 licences, so a quantity of 3 is shown as 5; Integer.MAX_VALUE is shown as
	 * "unlimited".
	 */
	private TemplateModel getLicenseCountModel() {
		int licenseCount = licensingMonitor.getStatus("quantity").quantity;
		if (licenseCount < 5) licenseCount = 5;
		if(licenseCount == Integer.MAX_VALUE) {
			return new SimpleScalar("unlimited");
		} else {
			return new SimpleNumber(licenseCount);
		}
	}

	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

	public void sendAdminMessage(String subjectText, String bodyText) {
	}

	/**
	 * Called when licences change; does nothing until the SSO services exist, because
	 * updateLicensingInfo writes to them.
	 */
	public void licensesUpdated() {
		if(ssoServices != null)
			updateLicensingInfo();
	}

	/**
	 * Pushes the licensed quantity to the SSO services and recomputes each licensable feature
	 * flag.
	 */
	private void updateLicensingInfo() {
		ssoServices.setProperty("licenseCount", Integer.toString(licensingMonitor.getLicenseQuantity("quantity")));
		
		enableFeature(isLicensed("saml"), KShieldFeature.SAML);
		enableFeature(isLicensed("oidc"), KShieldFeature.OIDC);
		enableFeature(isLicensed("jwt"), KShieldFeature.JWT);
		enableFeature(isLicensed("radiusClient"), KShieldFeature.RADIUSCLIENT);
		enableFeature(isLicensed("radiusServer"), KShieldFeature.RADIUSSERVER);
		enableFeature(isLicensed("redirect"), KShieldFeature.REDIRECT);
		enableFeature(isLicensed("ntfy"), KShieldFeature.NTFY);
	}

	private void enableFeature(boolean enabled, KShieldFeature feature) {
		if(enabled) {
			enabledFeatures.add(feature);
		} else {
			enabledFeatures.remove(feature);
		}
	}

	/**
	 * True when the license server has no entry for the id, or when its remaining count equals 1.
	 */
	private boolean isLicensed(String quantumId) {
		return !licensingMonitor.getLicenseServer().has(quantumId) || 
				licensingMonitor.getLicenseServer().getLicenseRemaining(quantumId) == 1;
	}

	
	/**
	 * Restart counts as stopping, so callers treat both phases alike.
	 */
	@Override
	public boolean isStopping() {
		return state == State.STOPPING || state == State.RESTARTING;
	}

	String getSerialNoFilePath() {
		return filePathProvider.getPath("keys/serial.no");
	}

	/**
	 * Looks up the base recorded for the feature and passes it to
	 * WebInterfaceUtils.replaceWildcardAddress together with the address the client connected to.
	 */
	@Override
	public String getURIBase(KShieldFeature feature, String connectedTo) {
		String base = uriBases.get(feature);
		return WebInterfaceUtils.replaceWildcardAddress(base, connectedTo);
	}

	@Override
	public String getLastModifiedStaticContent() {
		return lastModifiedStaticContent;
	}

	/**
	 * Returns the live set, not a copy, so callers see later license changes.
	 */
	@Override
	public Set<KShieldFeature> getEnabledFeatures() {
		return enabledFeatures;
	}
}
