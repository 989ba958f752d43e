/*
 * Acts as a process-wide registry of the server's services: one static instance, reached through
 * getInstance, holds references that start-up code sets and other code reads back. Each mutable
 * field has a plain setter and getter with no null checks, so a getter returns null until its
 * setter has run. The two log services are created with the instance and cannot be replaced. Three
 * getters forward to other objects instead of returning a field: getConfig asks the registered
 * application, while getSSOService and getYellowMessageService ask the registered service
 * provider.
 */
package cz.drabevex.sso.services;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.license.LicenseServer;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.oidc.OIDCService;
import cz.drabevex.sso.saml.SAMLSPService;
import cz.drabevex.sso.saml.SAMLService;
import cz.drabevex.sso.server.restlet.APIAuthorizationService;

import freemarker.template.Configuration;

public class KeyShieldServiceLocator {

	/**
	 * Created eagerly when the class is initialised; getInstance always hands back this same
	 * object.
	 */
	private static KeyShieldServiceLocator globalInstance = new KeyShieldServiceLocator();
	private LicenseServer licenseServer;
	private StatsCollectorService statsCollector;
	private AbstractServiceProvider serviceProvider;
	private KShieldApplicationInterface app;
	private URIBaseProvider uriBaseProvider;
	private AuthCertService authCertService;
	private LocaleProvider localeProvider;
	private Configuration freemarkerConfig;
	private SAMLService samlService;
	private SAMLSPService samlSPService;
	private OIDCService oidcService; 

	public static KeyShieldServiceLocator getInstance(){
		return globalInstance;
	}
	
	/**
	 * Default log service, final, so the same instance serves for the whole life of the locator.
	 */
	private final LogService logService = new LogService();
	/**
	 * Second, independent log service returned by getAuditLogService; its constructor arguments
	 * set it apart from the default one.
	 */
	private final LogService auditLogService = new LogService("audit", "AUDITLOG");
	
	private CertificateService certService;
	private APIAuthorizationService apiAuthService;
	private ApacheDSService apacheDS;
	private LDAPService ldapService;
	private JwtAssertionService jwtService;
	private AuditConfiguration auditConfiguration;
	private DynamicGroupService dynamicGroupService;
	private StatsService statsService;
	private AcmeChallengeService acmeChallengeService;
	
	public void setStatsService(StatsService statsService) {
		this.statsService = statsService;
	}
	
	public DynamicGroupService getDynamicGroupService() {
		return dynamicGroupService;
	}
	
	public void setDynamicGroupService(DynamicGroupService dynamicGroupService) {
		this.dynamicGroupService = dynamicGroupService;
	}
	
	public JwtAssertionService getJwtService() {
		return jwtService;
	}
	
	
	public ApacheDSService getApacheDS() {
		return apacheDS;
	}
	
	public void setApacheDS(ApacheDSService apacheDS) {
		this.apacheDS = apacheDS;
	}
	
	public APIAuthorizationService getApiAuthService() {
		return apiAuthService;
	}
	
	public void setApiAuthService(APIAuthorizationService apiAuthService) {
		this.apiAuthService = apiAuthService;
	}
	
	public LogService getAuditLogService() {
		return auditLogService;
	}
	
	public LogService getLogService() {
		return logService;
	}
	
	public void setLicenseServer(LicenseServer licenseServer) {
		this.licenseServer = licenseServer;
	}

	public LicenseServer getLicenseServer() {
		return this.licenseServer;
	}
	
	public StatsCollectorService getStatsCollector() {
		return this.statsCollector;
	}

	public void setStatsCollector(StatsCollectorService statsCollector) {
		this.statsCollector = statsCollector;
	}
	
	/**
	 * Stored in the serviceProvider field, which getSSOService and getYellowMessageService depend
	 * on.
	 */
	public void setSSOServiceProvider(AbstractServiceProvider systemProvider) {
		this.serviceProvider = systemProvider;
	}

	public AbstractServiceProvider getSSOServiceProvider() {
		return this.serviceProvider;
	}

	/**
	 * Precondition: setApplication must have been called first, otherwise dereferencing the null
	 * app throws NullPointerException.
	 */
	public Config getConfig() {
		return app.getServerConfig();
	}

	/**
	 * Replacing the application changes the config that getConfig returns to all later callers.
	 */
	public void setApplication(KShieldApplicationInterface app) {
		this.app = app;
	}

	public KShieldApplicationInterface getApplication() {
		return this.app;
	}
	
	public AuthCertService getAuthCertService() {
		return authCertService;
	}
	
	public void setAuthCertService(AuthCertService authCertService) {
		this.authCertService = authCertService;
	}

	public LocaleProvider getLocaleProvider() {
		return localeProvider;
	}

	public void setLocaleProvider(LocaleProvider localeProvider) {
		this.localeProvider = localeProvider;
	}

	public void setFreemarkerConfig(Configuration freemarkerConfig) {
		this.freemarkerConfig = freemarkerConfig;
	}
	
	public Configuration getFreemarkerConfig() {
		return freemarkerConfig;
	}

	/**
	 * Forwards to the registered service provider on each call; calling it before
	 * setSSOServiceProvider throws NullPointerException.
	 */
	public SSOService getSSOService() {
		return this.serviceProvider.getSSOService();
	}

	/**
	 * Forwarded to the service provider as well, with the same precondition as getSSOService.
	 */
	public YellowMessageService getYellowMessageService() {
		return this.serviceProvider.getYellowMessageService();
	}

	public SAMLService getSamlService() {
		return samlService;
	}

	public void setSamlService(SAMLService samlService) {
		this.samlService = samlService;
	}

	/**
	 * @return OIDC service provider interface
	 */
	public OIDCService getOidcService(){
		return oidcService;
	}

	public SAMLSPService getSamlSPService() {
		return samlSPService;
	}

	public void setOidcService(OIDCService oidcService) {
		this.oidcService = oidcService;
	}

	public void setSamlSPService(SAMLSPService samlSPService) {
		this.samlSPService = samlSPService;
	}

	public URIBaseProvider getUriBaseProvider() {
		return this.uriBaseProvider;
	}
	
	public void setUriBaseProvider(URIBaseProvider uriBaseProvider) {
		this.uriBaseProvider = uriBaseProvider;
	}

	public void setLDAPService(LDAPService ldapService) {
		this.ldapService = ldapService;
	}

	public LDAPService getLDAPService() {
		return ldapService;
	}

	public void setJwtService(JwtAssertionService service) {
		this.jwtService =  service;		
	}

	public void setCertificateService(CertificateService certService) {
		this.certService = certService;
	}

	public CertificateService getCertificateService() {
		return certService;
	}

	public AuditConfiguration getAuditConfiguration() {
		return auditConfiguration;
	}

	public void setAuditConfiguration(AuditConfiguration auditConfiguration) {
		this.auditConfiguration = auditConfiguration;
	}

	public StatsService getStatsService() {
		return statsService;
	}

	public void setAcmeChallengeService(AcmeChallengeService acmeChallengeService) {
		this.acmeChallengeService = acmeChallengeService;
	}

	public AcmeChallengeService getAcmeChallengeService() {
		return acmeChallengeService;
	}

}
