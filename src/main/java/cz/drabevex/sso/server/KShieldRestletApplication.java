/*
 * Builds the Restlet request-routing tree for one web endpoint of the single sign-on server,
 * choosing which resources to mount from the set of enabled features. createInboundRoot sets MIME
 * defaults, registers the API routes and then the web-interface routes on one Router, and wraps
 * that Router in a cache filter and, when a password is configured, an HTTP Basic challenge
 * authenticator. Services such as SSO, licensing, roles and locale come from the
 * KeyShieldServiceLocator singleton. The constructor's FreeMarker configuration, data model and
 * path provider are shared by every template resource and directory created here.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.license.LicenseServer;
import cz.drabevex.libs.restlet.FileResource;
import cz.drabevex.libs.restlet.FreemarkerDirectory;
import cz.drabevex.libs.restlet.FreemarkerResource;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.freemarker.ClientConfigModelProvider;
import cz.drabevex.sso.freemarker.ConfigModelProvider;
import cz.drabevex.sso.freemarker.LogsModelProvider;
import cz.drabevex.sso.freemarker.YellowMessageModelProvider;
import cz.drabevex.sso.saml.SAMLSPProfileModelProvider;
import cz.drabevex.sso.server.resources.APICACertResource;
import cz.drabevex.sso.server.resources.AuditLogResource;
import cz.drabevex.sso.server.resources.CertificateDownloadResource;
import cz.drabevex.sso.server.resources.ClientMessageResource;
import cz.drabevex.sso.server.resources.ConfigFormResource;
import cz.drabevex.sso.server.resources.ConfigInstancesResource;
import cz.drabevex.sso.server.resources.ConfigResource;
import cz.drabevex.sso.server.resources.ConnsJSONResource;
import cz.drabevex.sso.server.resources.DSBrowserResource;
import cz.drabevex.sso.server.resources.DSGroupResource;
import cz.drabevex.sso.server.resources.DSUserResource;
import cz.drabevex.sso.server.resources.DSUsersResource;
import cz.drabevex.sso.server.resources.EventResource;
import cz.drabevex.sso.server.resources.FileUploadResource;
import cz.drabevex.sso.server.resources.HTTPRedirectResource;
import cz.drabevex.sso.server.resources.JwtResource;
import cz.drabevex.sso.server.resources.KeytabDownloadResource;
import cz.drabevex.sso.server.resources.LDAPUsersResource;
import cz.drabevex.sso.server.resources.LicensesResource;
import cz.drabevex.sso.server.resources.LogBrowseResource;
import cz.drabevex.sso.server.resources.LogViewResource;
import cz.drabevex.sso.server.resources.MetricsResource;
import cz.drabevex.sso.server.resources.SAMLAuhorizationResource;
import cz.drabevex.sso.server.resources.SAMLIdPMetadataResource;
import cz.drabevex.sso.server.resources.SAMLLoginResource;
import cz.drabevex.sso.server.resources.SelfSignedCertificateGeneratorResource;
import cz.drabevex.sso.server.resources.ServiceResource;
import cz.drabevex.sso.server.resources.StatsJSONResource;
import cz.drabevex.sso.server.resources.StatsResource2;
import cz.drabevex.sso.server.resources.StatusResource;
import cz.drabevex.sso.server.resources.TokenmanResource;
import cz.drabevex.sso.server.resources.UserByIPJSONResource;
import cz.drabevex.sso.server.resources.UserByIPResource;
import cz.drabevex.sso.server.resources.UserByIPXMLResource;
import cz.drabevex.sso.server.resources.UsersJSONResource;
import cz.drabevex.sso.server.resources.YellowMessageResource;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.RoleService;
import cz.drabevex.sso.services.SSOService;

import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.data.Tag;
import org.restlet.engine.application.CorsFilter;
import org.restlet.resource.Directory;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Redirector;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.MapVerifier;
import org.restlet.service.MetadataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restlet Application whose routes depend on the KShieldFeature set given at construction, so
 * several instances with different feature sets can coexist.
 */
public class KShieldRestletApplication extends Application {
	private static final Logger log = LoggerFactory.getLogger(KShieldRestletApplication.class);
	/**
	 * Public so other classes can label certificate responses with the same media type that
	 * configureServer maps to the pkix-cert extension.
	 */
	public static final MediaType MEDIATYPE_PKIXCERT = new MediaType("application/pkix-cert");
	private static final MediaType MEDIATYPE_CACHEMANIFEST = new MediaType("text/cache-manifest");

	
	/**
	 * Prefix for every relative route template; being empty, routes resolve directly against the
	 * application's base URI.
	 */
	private static final String ROOT="";
	
	/**
	 * Route template for user-by-IP lookups, mounted behind API key checks and again under
	 * private/ for the admin UI.
	 */
	private final String userByIpResJSON;
	private final String userByIpResXML;
	
	private final FilePathProvider pathProvider;
	private final TemplateHashModel dataModel;
	private final String username;
	private final String password;
	private final Configuration freemarkerConfig;
	private final EnumSet<KShieldFeature> enabledFeatures;
	private final String uri;

	/**
	 * Only stores references and reads the webUsername and webPassword settings; no routing
	 * happens until Restlet calls createInboundRoot.
	 */
	public KShieldRestletApplication(final String uri, final FilePathProvider pathProvider, final TemplateHashModel dataModel, final Configuration freemarkerConfig,final AppConfig config,
			final EnumSet<KShieldFeature> enabledFeatures) {
		this.uri = uri;
		this.userByIpResJSON = ROOT+"json/userByIP/{ip}";
		this.userByIpResXML = ROOT+"xml/userByIP/{ip}";
		this.pathProvider = pathProvider;
		this.dataModel = dataModel;
		this.freemarkerConfig = freemarkerConfig;
		
		this.username = config.get("webUsername");
		this.password = config.get("webPassword");
		this.enabledFeatures = enabledFeatures;
	}
	
	/**
	 * Synchronized because it builds a fresh Router each call; the returned chain is
	 * CacheConfigFilter, then the optional authenticator, then the router.
	 */
	@Override
	public synchronized Restlet createInboundRoot() {
		// == Setup all Restlets and Resources for the Application ==
		try {
			// The feature list is logged inside the important logging context, and the finally
			// block restores the normal context even if logging throws.
			Logging.setImportantLoggingContext();
			log.info(uri+" attaching "+enabledFeatures+"");
		}finally {
			Logging.resetImportantLoggingContext();
		}
		Router router = new Router(getContext());
		// MIME settings are applied before resources are attached so that directories and files
		// serve with the configured types and charset.
		configureServer();
		final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
		attachAPIResoruces(router,locator);
		attachWebInterfaceResources(router,locator);
		
		// Every request passes this filter first, whether or not authentication is enabled.
		CacheConfigFilter cacheConfigFilter = new CacheConfigFilter(getContext());
		
		// A null password turns off HTTP Basic authentication for the whole router, including the
		// private/ routes; an empty string still installs it.
		if(password!=null){
			// == Setup Authenticator/Security for the Web Resources ==
			ChallengeAuthenticator authenticator = createChallengeAuthenticator();
			MapVerifier verifier = new MapVerifier();
			// The verifier holds exactly one username/secret pair, which
			// KShieldChallengeAuthenticator uses together with the SSO and role services.
			verifier.getLocalSecrets().put(username, password.toCharArray());
			authenticator.setVerifier(verifier);
			authenticator.setNext(router);
			cacheConfigFilter.setNext(authenticator);
			return cacheConfigFilter;
		}else{
			/* no access restrictions */
			cacheConfigFilter.setNext(router);
			return cacheConfigFilter;
		}
	}

	/**
	 * Mounts the browser-facing pages, static files, redirects and per-feature user areas; it must
	 * run after attachAPIResoruces on the same router.
	 */
	public void attachWebInterfaceResources(final Router router,final KeyShieldServiceLocator locator) {
		KShieldApplicationBase server = KeyShieldServiceLocator.getInstance().getApplication();
		final String lastModified = server.getLastModifiedStaticContent();
		SSOService sSOService = locator.getSSOService();
		LicenseServer licenseServer = locator.getLicenseServer();
		RoleService roleService = locator.getSSOServiceProvider().getRoleService();
		
		
		final LocaleProvider localeProvider = locator.getLocaleProvider();
		// Without a FreeMarker configuration no templated pages are mounted and static/ is served
		// as a plain directory below.
		if(freemarkerConfig != null) {
			// Stays true until the ADMIN branch mounts the templated static/ directory and message
			// script, so the later block knows whether to mount a plain static/ itself.
			boolean noStaticFiles = true;
			String templatePath = pathProvider.getPath("static");
			if(enabledFeatures.contains(KShieldFeature.ADMIN)){
					attachMessages(router, lastModified,localeProvider);
					noStaticFiles = false;
					router.attach(ROOT+"private/json/yellowMessage", YellowMessageResource.class);
					// Templates are read from the static path on disk, and each page listed below
					// gets its own model provider registered by page name.
					FreemarkerDirectory freemarker = new FreemarkerDirectory(getContext(), new File(templatePath).toURI().toString(), localeProvider, freemarkerConfig, dataModel);
					final ConfigProvider config = locator.getApplication();
					// The client configuration file is rendered from a template with the client
					// config model, then served as a binary download rather than shown as text.
					router.attach(ROOT+"kshield/kshield.cfg", new FreemarkerResource("kshieldcfg.ftl", MediaType.APPLICATION_OCTET_STREAM, localeProvider, freemarkerConfig, dataModel).register(new ClientConfigModelProvider(config)));
					router.attach(ROOT+"setup/kshield_ad_setup.ps1", new FileResource(pathProvider.getPath("setup/kshield_ad_setup.ps1"), "kshield_ad_setup.ps1", MediaType.APPLICATION_OCTET_STREAM));
					freemarker.register("config.page", new ConfigModelProvider(config));
					freemarker.register("boot.page", new ConfigModelProvider(config));
					freemarker.register("download.page", new ConfigModelProvider(config));
					
					freemarker.register("message.page", new YellowMessageModelProvider(licenseServer));
					freemarker.register("userlist.page", new YellowMessageModelProvider(licenseServer));
					
					freemarker.register("logs.page", new LogsModelProvider());
					router.attach(ROOT+"static/", freemarker);
			}
			
			// REDIRECT mounts only the redirect route and does not need static files.
			if(enabledFeatures.contains(KShieldFeature.REDIRECT)){
				router.attach(ROOT+"redirect/{id}", HTTPRedirectResource.class);
			}
			
			{
				// Set when a feature whose pages depend on static assets is enabled; for example
				// with TOKENMAN but not ADMIN, noStaticFiles stays true and needsStaticFiles
				// becomes true, so a plain static/ directory and the message script are mounted.
				boolean needsStaticFiles=false;
				if(enabledFeatures.contains(KShieldFeature.MESSAGING)){
					router.attach(ROOT+"user/", createUserResources(roleService,sSOService,localeProvider,licenseServer));
					needsStaticFiles = true;
				}
				if(enabledFeatures.contains(KShieldFeature.TOKENMAN)){
					router.attach(ROOT+"tokenman/", createTokenmanResources(roleService, sSOService, localeProvider));
					needsStaticFiles = true;
				}
				if(enabledFeatures.contains(KShieldFeature.JWT)){
					needsStaticFiles=true;
					router.attach(ROOT+"jwt/{id}", JwtResource.class);
				}
				
				// Both flags are checked so static/ and the message script are never attached
				// twice when ADMIN already supplied them.
				if(noStaticFiles && needsStaticFiles){
					attachMessages(router, lastModified, localeProvider);
					router.attach(ROOT+"static/", new Directory(getContext(), new File(templatePath).toURI().toString()));
				}
			}
		} else {
			// Fallback when no FreeMarker configuration exists: static files and the message
			// script are always mounted.
			Directory staticDir = new Directory(getContext(), new File(pathProvider.getPath("static")).toURI().toString());
			attachMessages(router, lastModified, localeProvider);
			router.attach(ROOT+"static/", staticDir);

		}

		// Admin-only routes: raw log directory, client downloads, license info, and a root
		// redirect.
		if(enabledFeatures.contains(KShieldFeature.ADMIN)){
			String logsPath = pathProvider.getPath("log");
			Directory logsDir = new Directory(getContext(), new File(logsPath).toURI().toString());
			router.attach(ROOT+"private/logs/", logsDir);
			// The configuration file download is exposed only when the password is non-blank,
			// which also means the challenge authenticator above is in front of it.
			if(StringUtils.isNotBlank(this.password))router.attach(ROOT+"private/configuration", new FileResource(pathProvider.getPath("configuration.properties"), "configuration.properties", MediaType.APPLICATION_OCTET_STREAM));
			router.attach(ROOT+"client/", new Directory(getContext(), new File(pathProvider.getPath("client")).toURI().toString()));
			router.attach(ROOT+"private/licenses", LicensesResource.class);
			// The landing page depends on server state when the routes are built: the welcome page
			// when no authentication methods are configured, otherwise the whois page.
			if(server.noAuthMethodsConfigured()) router.attach(ROOT, new Redirector(getContext(), "static/welcome.page",Redirector.MODE_CLIENT_FOUND));
			else router.attach(ROOT, new Redirector(getContext(), "static/whois.page",Redirector.MODE_CLIENT_FOUND));
		}
		// Attached for every feature set; a permanent redirect lets browsers cache the icon
		// location.
		router.attach("favicon.ico", new Redirector(getContext(), "static/favicon.ico",Redirector.MODE_CLIENT_PERMANENT));
	}

	/**
	 * Mounts the localized JavaScript message bundle behind a filter that answers conditional
	 * requests using an ETag built from locale and static-content timestamp.
	 */
	private void attachMessages(Router router, final String lastModified, final LocaleProvider localeProvider) {
		Filter messagesJS = new Filter(getContext(), new FreemarkerResource("messages.ftl", MediaType.TEXT_JAVASCRIPT, localeProvider, freemarkerConfig, dataModel)){
			@Override
			protected int beforeHandle(Request request, Response response) {
				// For locale en and lastModified 1700 the tag is locale-en-1700, so a change of
				// either locale or static content yields a new tag.
				String tag = "locale-"+localeProvider.getCurrentLocale().toString()+"-"+lastModified;
				// Reads the If-None-Match tags; the list may be null when the header is absent,
				// which the next check handles.
				List<Tag> l = request.getConditions().getNoneMatch();
				// A matching tag returns 304 and STOP, so the template is not rendered for that
				// request.
				if(l != null && l.contains(new Tag(tag))){
					response.setStatus(Status.REDIRECTION_NOT_MODIFIED);
					return STOP;
				}else{
					// On a miss the tag is stored in the request attributes under http-ETag and
					// processing continues to the FreeMarker resource.
					request.getAttributes().put("http-ETag", tag);
					return CONTINUE;
				}
			}
		};
		// The {id} segment in the file name allows different bundle names to reach the same
		// filter.
		router.attach(ROOT+"static/js/messages_{id}.js", messagesJS);
	}

	/**
	 * Builds the token manager subtree; every route in it is reached only through the role check
	 * returned here.
	 */
	private Filter createTokenmanResources(final RoleService roleService,final SSOService ssoService, final LocaleProvider localeProvider) {
		final Router tokenmanRouter = new Router(getContext());
		tokenmanRouter.attach(ROOT+"tokenmanager.page", new FreemarkerResource("tokenmanager.ftl", MediaType.TEXT_HTML, localeProvider, freemarkerConfig, dataModel));
		tokenmanRouter.attach(ROOT+"api/events/{session}", EventResource.class);
		tokenmanRouter.attach(ROOT+"api/tokenman/{rdn}", TokenmanResource.class);
		tokenmanRouter.attach(ROOT+"api/connectors", LDAPUsersResource.class);
		tokenmanRouter.attach(ROOT+"api/connectors/", LDAPUsersResource.class);
		tokenmanRouter.attach(ROOT+"api/connectors/{dn}", LDAPUsersResource.class);

		// Only users in the role service's token manager list, as resolved through the SSO
		// service, pass to the router.
		KShieldAuthFilter userFilter = new KShieldAuthFilter(ssoService).allow(roleService.getTokenmanUsers());
		userFilter.setNext(tokenmanRouter);
		return userFilter;
	}

	/**
	 * Builds the messaging subtree with the send-message page, its API and connector lookups,
	 * guarded the same way as the token manager.
	 */
	private Filter createUserResources(final RoleService roleService,final SSOService sSOService, final LocaleProvider localeProvider, final LicenseServer licenseServer) {
		final Router userRouter = new Router(getContext());
		userRouter.attach(ROOT+"message.page", new FreemarkerResource("sendMessage.ftl", MediaType.TEXT_HTML, localeProvider, freemarkerConfig, dataModel).register(new YellowMessageModelProvider(licenseServer)));
		userRouter.attach(ROOT+"api/sendMessage", YellowMessageResource.class);
		userRouter.attach(ROOT+"api/connectors", LDAPUsersResource.class);
		userRouter.attach(ROOT+"api/connectors/", LDAPUsersResource.class);
		userRouter.attach(ROOT+"api/connectors/{dn}", LDAPUsersResource.class);
		
		// Access is limited to the role service's messaging users rather than the web username and
		// password.
		KShieldAuthFilter userFilter = new KShieldAuthFilter(sSOService).allow(roleService.getMessagingUsers());
		userFilter.setNext(userRouter);
		return userFilter;
	}
	
	/**
	 * Creates the HTTP Basic authenticator with the realm text shown by the browser; its verifier
	 * is set by the caller.
	 */
	private ChallengeAuthenticator createChallengeAuthenticator(){
		final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
		RoleService roleService = locator.getSSOServiceProvider().getRoleService();
		ChallengeAuthenticator authenticator = new KShieldChallengeAuthenticator(getContext(),ChallengeScheme.HTTP_BASIC, "Authentication required!", locator.getSSOService(), roleService);
		return authenticator;
	}

	/**
	 * Mounts the external API, SAML endpoints, status route and the admin JSON endpoints used by
	 * the web interface.
	 */
	public void attachAPIResoruces(final Router router, final KeyShieldServiceLocator locator) {
		LocaleProvider localeProvider = locator.getLocaleProvider();
		
		if(enabledFeatures.contains(KShieldFeature.API)){
			Router apiOthRouter = new Router(getContext());
			// All routes under the api prefix go through CORS handling before reaching the API
			// router.
			CorsFilter corsFilter = new CorsFilter(getContext(), apiOthRouter);
			// Any origin is allowed, while credentials are disallowed so browsers do not send
			// cookies or authorization headers with cross-origin calls.
			corsFilter.setAllowedOrigins(new HashSet(Arrays.asList("*")));
			corsFilter.setAllowedCredentials(false);
	
			APIAuthorizationService apiAuthService = KeyShieldServiceLocator.getInstance().getApiAuthService();
	
			// The same resource is reachable with the API key in headers or embedded in the path;
			// both routes pass through the API authenticator.
			attachAPI(apiAuthService,apiOthRouter,"/userByIP/{ip}",UserByIPResource.class);
			attachAPI(apiAuthService,apiOthRouter,"/auth/{apiKey}/api/userByIP/{ip}",UserByIPResource.class);
			attachAPI(apiAuthService,apiOthRouter,"/sendClientMessage",ClientMessageResource.class);
			// The status route under api is attached directly, without the API key check.
			apiOthRouter.attach("/"+APP_STATUS_PATH, StatusResource.class);
			apiOthRouter.attach("/apicert", APICACertResource.class);
			router.attach("api", corsFilter);
	
			// Root-level JSON and XML lookups share the API key check; they sit outside the CORS
			// filter.
			attachAPI(apiAuthService,router,userByIpResJSON,UserByIPJSONResource.class);
			attachAPI(apiAuthService,router,userByIpResXML,UserByIPXMLResource.class);
		}
		// Both bare and profile-specific variants are mounted so the service provider profile can
		// be omitted from the URL.
		if(enabledFeatures.contains(KShieldFeature.SAML)){
			router.attach(ROOT+"saml/auth", SAMLAuhorizationResource.class);
			router.attach(ROOT+"saml/auth/{spp}", SAMLAuhorizationResource.class);
			router.attach(ROOT+"saml/login", SAMLLoginResource.class);
			router.attach(ROOT+"saml/login/{spp}", SAMLLoginResource.class);
			router.attach(ROOT+"saml/idpp/{spp}", SAMLIdPMetadataResource.class);
			router.attach(ROOT+"saml/authfailed", new FreemarkerResource("saml/authfailed.ftl", MediaType.TEXT_HTML, localeProvider, freemarkerConfig, dataModel).register(new SAMLSPProfileModelProvider(locator.getSamlService())));
		}
		// Status is mounted at the root for every feature set, in addition to the api copy.
		router.attach(ROOT+APP_STATUS_PATH, StatusResource.class);
		// Admin JSON routes rely on the outer challenge authenticator rather than a per-route
		// check, so they are unprotected when no password is set.
		if(enabledFeatures.contains(KShieldFeature.ADMIN)){
			router.attach(ROOT+"private/json/events/{session}", EventResource.class);
			router.attach(ROOT+"private/"+userByIpResJSON,UserByIPJSONResource.class);
			router.attach(ROOT+"private/json/conns", ConnsJSONResource.class);
			router.attach(ROOT+"private/json/users", UsersJSONResource.class);
			router.attach(ROOT+"private/json/stats/{key}/{type}", StatsJSONResource.class);
			router.attach(ROOT+"private/json/stats2/{key}", StatsResource2.class);
			router.attach(ROOT+"private/json/ds/user", DSUsersResource.class);
			router.attach(ROOT+"private/json/ds/group/{id}", DSGroupResource.class);
			router.attach(ROOT+"private/json/ds/user/{id}", DSUserResource.class);
			router.attach(ROOT+"private/json/connectors", LDAPUsersResource.class);
			router.attach(ROOT+"private/json/connectors/", LDAPUsersResource.class);
			router.attach(ROOT+"private/json/connectors/{dn}", LDAPUsersResource.class);
			router.attach(ROOT+"private/json/tokenman/{rdn}", TokenmanResource.class);
			router.attach(ROOT+"private/json/metrics", MetricsResource.class);
			
			router.attach(ROOT+"private/json/connector/{connector}/", LDAPUsersResource.class);
			router.attach(ROOT+"private/json/connector/{connector}/{dn}", LDAPUsersResource.class);

			// The default and per-instance web host routes write to the same keystore path.
			router.attach(ROOT+"private/json/config/webHost/httpsKeystore", new FileUploadResource(pathProvider.getPath("keys/httpsKeystore")));
			router.attach(ROOT+"private/json/config/webHost_{instance}/httpsKeystore", new FileUploadResource(pathProvider.getPath("keys/httpsKeystore")));
			router.attach(ROOT+"private/json/config/ldap_{instance}/kerberosKeytab", new FileUploadResource(pathProvider.getPath("files/kerberos/keytabs/keytab")));
			
			router.attach(ROOT+"private/json/config/api/apiKeystore", new FileUploadResource(pathProvider.getPath("keys/apiKeystore")));
			router.attach(ROOT+"private/json/config/ldapsrv/embeddedLDAPKeystore", new FileUploadResource(pathProvider.getPath("keys/embeddedLDAPKeystore")));
			
			// The more specific form and instances routes are attached before the generic section
			// route.
			router.attach(ROOT+"private/json/config/{section}/form", ConfigFormResource.class);
			router.attach(ROOT+"private/json/config/{section}/instances", ConfigInstancesResource.class);
			router.attach(ROOT+"private/json/config/{section}", ConfigResource.class);
			
			router.attach(ROOT+"private/json/config/samlsp_{instance}/samlspKeystore", new FileUploadResource(pathProvider.getPath("keys/samlspKeystore")));
			router.attach(ROOT+"private/json/config/samlsp/samlspKeystore", new FileUploadResource(pathProvider.getPath("keys/samlspKeystore")));
			router.attach(ROOT+"private/json/config/jwtsp_{instance}/jwtspKeystore", new FileUploadResource(pathProvider.getPath("keys/jwtspKeystore")));
			router.attach(ROOT+"private/json/config/jwtsp/jwtspKeystore", new FileUploadResource(pathProvider.getPath("keys/jwtspKeystore")));
			
			router.attach(ROOT+"private/downloadCert", CertificateDownloadResource.class);
			router.attach(ROOT+"private/downloadKeytab", KeytabDownloadResource.class);
			router.attach(ROOT+"private/createSelfSignedCert/{id}",SelfSignedCertificateGeneratorResource.class);
			
			
			router.attach(ROOT+"private/json/service/{cmd}",ServiceResource.class);

			router.attach(ROOT+"private/json/yellowMessage",YellowMessageResource.class);
			
			
			router.attach(ROOT+"private/json/ldap", DSBrowserResource.class);
			router.attach(ROOT+"private/json/ldap/{fdn}", DSBrowserResource.class);
			
			router.attach(ROOT+"private/api/logview",LogViewResource.class);
			router.attach(ROOT+"private/api/log",LogBrowseResource.class);
			router.attach(ROOT+"private/api/auditlog",AuditLogResource.class);
			router.attach(ROOT+"private/api/yellowMessage",YellowMessageResource.class);
		}
	}

	/**
	 * Used as a route segment both at the root and under the api prefix.
	 */
	private static final String APP_STATUS_PATH="status";
	
	/**
	 * Wraps one resource class in a new APIAuthenticator so each route gets its own authenticator
	 * instance.
	 */
	private void attachAPI(APIAuthorizationService apiAuthService, final Router router, String path, Class<? extends ServerResource> target) {
			APIAuthenticator apiAuth = new APIAuthenticator(getContext(),apiAuthService);
			router.attach(path,apiAuth);
			// The target is set after attaching; the route's authenticator has no next handler
			// until this runs.
			apiAuth.setNext(target);
	}

	/**
	 * Sets the application-wide defaults that decide the content type and charset of files served
	 * from directories.
	 */
	private void configureServer() {
		final MetadataService metadataService = getMetadataService();
		metadataService.setDefaultCharacterSet(CharacterSet.UTF_8);
		metadataService.addCommonExtensions();
		// Files with unknown extensions are served as generic binary data.
		metadataService.setDefaultMediaType(MediaType.APPLICATION_OCTET_STREAM);
		metadataService.addExtension("js", MediaType.APPLICATION_JAVASCRIPT, true);
		metadataService.addExtension("css", MediaType.TEXT_CSS, true);
		metadataService.addExtension("csv", MediaType.TEXT_CSV, true);
		metadataService.addExtension("txt", MediaType.TEXT_PLAIN, true);
		metadataService.addExtension("log", MediaType.APPLICATION_OCTET_STREAM, true);
		metadataService.addExtension("zip", MediaType.APPLICATION_OCTET_STREAM, true);
		metadataService.addExtension("png", MediaType.IMAGE_PNG, true);
		metadataService.addExtension("jpg", MediaType.IMAGE_JPEG, true);
		metadataService.addExtension("jpeg", MediaType.IMAGE_JPEG, true);
		// Maps the page extension used by the templated pages to HTML so browsers render them.
		metadataService.addExtension("page", MediaType.TEXT_HTML,true);
		metadataService.addExtension("appcache", MEDIATYPE_CACHEMANIFEST, true);
		
		metadataService.addExtension("pkix-cert", MEDIATYPE_PKIXCERT, true);
	}

}
