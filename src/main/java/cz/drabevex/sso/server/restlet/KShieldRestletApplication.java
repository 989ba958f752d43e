/*
 * Builds the Restlet request pipeline for the server, choosing which HTTP routes exist from the
 * set of enabled features given at construction. createInboundRoot sets media-type defaults, then
 * fills one root Router with API, SAML, OIDC and admin JSON routes, and after that with web pages,
 * static files and per-feature user areas. Some sub-areas get their own Router behind a CORS
 * filter or a KShieldAuthFilter limited to the users a RoleService returns for that area. The root
 * router is wrapped in a CacheConfigFilter and, when a web password is configured, an HTTP Basic
 * authenticator checked against one username and password pair.
 */
package cz.drabevex.sso.server.restlet;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.license.LicenseServer;
import cz.drabevex.libs.restlet.FileResource;
import cz.drabevex.libs.restlet.FreemarkerDirectory;
import cz.drabevex.libs.restlet.FreemarkerResource;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.logging.Logging;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.freemarker.ClientConfigModelProvider;
import cz.drabevex.sso.freemarker.ConfigModelProvider;
import cz.drabevex.sso.freemarker.LogsModelProvider;
import cz.drabevex.sso.freemarker.YellowMessageModelProvider;
import cz.drabevex.sso.oidc.OIDCLoginModelProvider;
import cz.drabevex.sso.saml.SAMLSPProfileModelProvider;
import cz.drabevex.sso.server.resources.AcmeChallengeResource;
import cz.drabevex.sso.server.resources.AuditLogResource;
import cz.drabevex.sso.server.resources.ClientMessageResource;
import cz.drabevex.sso.server.resources.ConfigFormResource;
import cz.drabevex.sso.server.resources.ConfigInstancesResource;
import cz.drabevex.sso.server.resources.ConfigResource;
import cz.drabevex.sso.server.resources.DSBrowserResource;
import cz.drabevex.sso.server.resources.DSGroupResource;
import cz.drabevex.sso.server.resources.DSUserResource;
import cz.drabevex.sso.server.resources.DSUsersResource;
import cz.drabevex.sso.server.resources.DynamicGroupAssignmentResource;
import cz.drabevex.sso.server.resources.DynamicGroupAssignmentsResource;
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
import cz.drabevex.sso.server.resources.SAMLIdpMetadataImportResource;
import cz.drabevex.sso.server.resources.SAMLLoginResource;
import cz.drabevex.sso.server.resources.SAMLSPMetadataResource;
import cz.drabevex.sso.server.resources.SAMLSpMetadataImportResource;
import cz.drabevex.sso.server.resources.ServiceResource;
import cz.drabevex.sso.server.resources.SessionsResource;
import cz.drabevex.sso.server.resources.StatsJSONResource;
import cz.drabevex.sso.server.resources.StatsResource2;
import cz.drabevex.sso.server.resources.StatusResource;
import cz.drabevex.sso.server.resources.SuppressAlertResource;
import cz.drabevex.sso.server.resources.TokenmanResource;
import cz.drabevex.sso.server.resources.UserByIPJSONResource;
import cz.drabevex.sso.server.resources.UserByIPResource;
import cz.drabevex.sso.server.resources.UserByIPXMLResource;
import cz.drabevex.sso.server.resources.UsersJSONResource;
import cz.drabevex.sso.server.resources.YellowMessageResource;
import cz.drabevex.sso.server.resources.cert.APICACertResource;
import cz.drabevex.sso.server.resources.cert.CertificateChpassResource;
import cz.drabevex.sso.server.resources.cert.CertificateCreateCSRResource;
import cz.drabevex.sso.server.resources.cert.CertificateDownloadResource;
import cz.drabevex.sso.server.resources.cert.CertificateExportPKCS12Resource;
import cz.drabevex.sso.server.resources.cert.CertificateExportPrivateKeyResource;
import cz.drabevex.sso.server.resources.cert.CertificateFormResource;
import cz.drabevex.sso.server.resources.cert.CertificateImportPKCS12Resource;
import cz.drabevex.sso.server.resources.cert.CertificateImportResource;
import cz.drabevex.sso.server.resources.cert.CertificateImportWithPrivateKeyResource;
import cz.drabevex.sso.server.resources.cert.CertificateRenameResource;
import cz.drabevex.sso.server.resources.cert.CertificateResource;
import cz.drabevex.sso.server.resources.cert.CertificateSignResource;
import cz.drabevex.sso.server.resources.cert.CertificateStoresResource;
import cz.drabevex.sso.server.resources.cert.CertificatesResource;
import cz.drabevex.sso.server.resources.cert.ParseCsrResource;
import cz.drabevex.sso.server.resources.oidc.AuthorizationResource;
import cz.drabevex.sso.server.resources.oidc.DiscoveryResource;
import cz.drabevex.sso.server.resources.oidc.JwksResource;
import cz.drabevex.sso.server.resources.oidc.OIDCLoginResource;
import cz.drabevex.sso.server.resources.oidc.TokenResource;
import cz.drabevex.sso.server.resources.oidc.UserinfoResource;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.KShieldApplicationInterface;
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
 * Restlet Application whose root Restlet is built once in createInboundRoot from the feature set,
 * paths and FreeMarker settings passed to the constructor.
 */
public class KShieldRestletApplication extends Application {

	private static final Logger log = LoggerFactory.getLogger(KShieldRestletApplication.class);
	
	/** The application/pkix-cert media type. */
	public static final MediaType MEDIATYPE_PKIXCERT = new MediaType("application/pkix-cert");

	/** The text/cache-manifest media type. */
	private static final MediaType MEDIATYPE_CACHEMANIFEST = new MediaType("text/cache-manifest");

	/** root static path. */
	private static final String ROOT = "";
	
	/** resource paths for user-by-IP lookups */
	private final String userByIpResJSON;
	/**
	 * Both templates are relative; the JSON one is attached at the root behind API-key checks and
	 * again under "private/" for the admin UI, so a change here moves both.
	 */
	private final String userByIpResXML;
	
	/** resolves file paths */
	private final FilePathProvider pathProvider;

	/** freemarker data model */
	private final TemplateHashModel dataModel;

	/** basic auth credentials */
	private final String username, password;

	/** freemarker config */
	private final Configuration freemarkerConfig;

	/** flags for enabled features */
    private final EnumSet<KShieldFeature> enabledFeatures;
    /**
     * Used here only as a label in the startup log line of createInboundRoot.
     */
    private final String uri;

    /**
     * the path used to check if the application is alive
     */
    private static final String APP_STATUS_PATH = "status";

    /**
     * Constructor.
     */
	public KShieldRestletApplication(String uri, FilePathProvider pathProvider, TemplateHashModel dataModel,
            Configuration freemarkerConfig, AppConfig config, EnumSet<KShieldFeature> enabledFeatures) {
		// The user-by-IP templates are fixed here, not read from configuration.
		this.uri = uri;
		this.userByIpResJSON = "json/userByIP/{ip}";
		this.userByIpResXML = "xml/userByIP/{ip}";
		this.pathProvider = pathProvider;
		this.dataModel = dataModel;
		this.freemarkerConfig = freemarkerConfig;
		// Credentials come from the "webUsername" and "webPassword" keys; whether the Basic
		// authenticator is installed depends only on the password being non-null.
		this.username = config.get("webUsername");
		this.password = config.get("webPassword");
		this.enabledFeatures = enabledFeatures;
	}

	/**
     * Creates a root Restlet that will receive all incoming calls.
     *
     * @return The created root Restlet
	 */
	@Override
	public synchronized Restlet createInboundRoot() {
	    // The log call runs inside the important-logging context, and the finally block resets
	    // that context even if building the message throws.
	    try {
	        Logging.setImportantLoggingContext();
	        log.info(this.uri + " attaching " + this.enabledFeatures + "");
	    } finally {
	        Logging.resetImportantLoggingContext();
	    }

		// A single root router receives every route; the helper methods below only add to it, so
		// the order of the calls decides the order in which routes are attached.
		Router router = new Router(getContext());

		// Extension-to-media-type mappings must be in place before any Directory or FileResource
		// is created, so that served files get the right content type.
		configureServer();

		final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();

		// API routes go in before web-interface routes. Both methods attach to the same router and
		// share the locator instance taken here.
		attachAPIResoruces(router, locator);

		attachWebInterfaceResources(router, locator);

        // The outermost filter of the chain. Its next Restlet is either the authenticator or the
        // router directly, depending on the branch below.
        final CacheConfigFilter cacheConfigFilter = new CacheConfigFilter(getContext());
		// With a password set the chain becomes CacheConfigFilter → KShieldChallengeAuthenticator
		// → router. With none, every route is reached without Basic authentication.
		if (this.password != null) {
			ChallengeAuthenticator authenticator = createChallengeAuthenticator();

	        final MapVerifier mapVerifier = new MapVerifier();
	        // The MapVerifier holds exactly one username/password pair, taken from configuration
	        // in the constructor.
	        mapVerifier.getLocalSecrets().put(this.username, this.password.toCharArray());
	        authenticator.setVerifier(mapVerifier);

			authenticator.setNext(router);
			// The filter is linked to the authenticator only after the authenticator has been
			// linked to the router, so the chain is complete before it is returned.
			cacheConfigFilter.setNext(authenticator);
		} else {
			cacheConfigFilter.setNext(router);
		}

		// The filter is returned, not the router, so every request passes through it first.
		return cacheConfigFilter;
	}

    /**
     * Attaches static content, FreeMarker pages and per-feature user areas. Which of these exist
     * depends on whether freemarkerConfig is set and on which features are enabled.
     */
    public void attachWebInterfaceResources(Router router, final KeyShieldServiceLocator locator) {

		// The application comes from the singleton locator rather than the locator parameter. It
		// supplies the value used in the messages ETag and the auth-method check used for the root
		// redirect.
		final KShieldApplicationInterface server = KeyShieldServiceLocator.getInstance().getApplication();
        final String lastModifiedStaticContent = server.getLastModifiedStaticContent();

        final SSOService sso = locator.getSSOService();
        final LicenseServer licenseServer = locator.getLicenseServer();
        final RoleService roleService = locator.getSSOServiceProvider().getRoleService();
        final LocaleProvider localeProvider = locator.getLocaleProvider();

		// With FreeMarker configured, "static/" is served either as a templating
		// FreemarkerDirectory (ADMIN) or as a plain Directory (user features only). Without it, a
		// plain Directory is always attached.
		if (this.freemarkerConfig != null) {
            final String templatePath = this.pathProvider.getPath("static");

            // Tracks whether "static/" has already been attached, so that the plain-directory
            // fallback further down does not attach it a second time.
            boolean noStaticFiles = true;
        	// With ADMIN enabled, "static/" gets template processing and registered model
        	// providers, and the messages script is attached here.
        	if (this.enabledFeatures.contains(KShieldFeature.ADMIN)) {
        	    attachMessages(router, lastModifiedStaticContent, localeProvider);

                // The directory root is the "static" path turned into a file URI, and it renders
                // templates with the shared config and data model.
                final FreemarkerDirectory freemarkerDirectory = new FreemarkerDirectory(getContext(), new File(templatePath).toURI().toString(), localeProvider, this.freemarkerConfig, this.dataModel);

        	    router.attach("private/json/yellowMessage", YellowMessageResource.class);

        		final ConfigProvider configProvider = locator.getApplication();
        		// The client configuration file is generated from the kshieldcfg.ftl template,
        		// using values from the ClientConfigModelProvider, and is sent as a binary
        		// download.
        		router.attach("kshield/kshield.cfg", new FreemarkerResource("kshieldcfg.ftl", MediaType.APPLICATION_OCTET_STREAM, localeProvider, this.freemarkerConfig, this.dataModel)
        		        .register(new ClientConfigModelProvider(configProvider)));

        		router.attach("setup/kshield_ad_setup.ps1", new FileResource(this.pathProvider.getPath("setup/kshield_ad_setup.ps1"), "kshield_ad_setup.ps1", MediaType.APPLICATION_OCTET_STREAM));

                // Page names are bound to model providers. The four config-related pages share the
                // same provider type, each with its own instance over the same ConfigProvider.
                freemarkerDirectory.register("config.page", new ConfigModelProvider(configProvider));
                freemarkerDirectory.register("config_ng.page", new ConfigModelProvider(configProvider));
                freemarkerDirectory.register("boot.page", new ConfigModelProvider(configProvider));
                freemarkerDirectory.register("download.page", new ConfigModelProvider(configProvider));

                freemarkerDirectory.register("message.page", new YellowMessageModelProvider(licenseServer));
                freemarkerDirectory.register("userlist.page", new YellowMessageModelProvider(licenseServer));

        		freemarkerDirectory.register("logs.page", new LogsModelProvider());

        		// Attached only once every page has been registered on the directory.
        		router.attach(ROOT + "static/", freemarkerDirectory);

        		// Tells the fallback below that "static/" is already served.
        		noStaticFiles = false;
        	}

        	// Redirect routes are independent of the static-file handling.
        	if (this.enabledFeatures.contains(KShieldFeature.REDIRECT)) {
        		router.attach("redirect/{id}", HTTPRedirectResource.class);
        	}

        	final Filter userResources;
        	// Set by any feature whose pages depend on "static/" assets; read together with
        	// noStaticFiles below.
        	boolean needsStaticFiles = false;
        	if (this.enabledFeatures.contains(KShieldFeature.MESSAGING)) {
        		userResources = createUserResources(roleService, sso, localeProvider, licenseServer);
        		router.attach("user/", userResources);
        		needsStaticFiles = true;
        	}

        	if (this.enabledFeatures.contains(KShieldFeature.TOKENMAN)) {
        		router.attach("tokenman/", createTokenmanResources(roleService, sso, localeProvider));
        		needsStaticFiles = true;
        	}

        	if (this.enabledFeatures.contains(KShieldFeature.DYNAMICGROUPS)) {
        		router.attach("dynamicgroups/", createDynamicGroupResources(roleService, sso, localeProvider));
        		needsStaticFiles = true;
        	}

        	if (this.enabledFeatures.contains(KShieldFeature.JWT)) {
        	    needsStaticFiles = true;
        		router.attach("jwt/{id}", JwtResource.class);
        	}

        	// SAML and OIDC attach their routes in attachAPIResoruces, but their pages still need
        	// the static assets.
        	if (this.enabledFeatures.contains(KShieldFeature.SAML) || this.enabledFeatures.contains(KShieldFeature.OIDC)) {
        	    needsStaticFiles = true;
        	}

        	// Example: features {MESSAGING} give noStaticFiles=true and needsStaticFiles=true, so
        	// the messages script and a plain Directory are attached. Features {ADMIN, MESSAGING}
        	// give noStaticFiles=false, so nothing more is added. {REDIRECT} alone sets neither
        	// flag, so no "static/" route is attached.
        	if (noStaticFiles && needsStaticFiles) {
        	    attachMessages(router, lastModifiedStaticContent, localeProvider);

        	    // This fallback serves the same folder as the ADMIN branch, but without template
        	    // processing or model providers.
        	    final Directory staticDirectory = new Directory(getContext(), new File(templatePath).toURI().toString());
        	    router.attach(ROOT + "static/", staticDirectory);
        	}
		} else {
			// The branch without FreeMarker always serves "static/" as plain files and still
			// attaches the messages script.
			final Directory staticDirectory = new Directory(getContext(), new File(this.pathProvider.getPath("static")).toURI().toString());

			attachMessages(router, lastModifiedStaticContent, localeProvider);

			router.attach(ROOT + "static/", staticDirectory);
		}

		// Admin-only routes, attached whatever the FreeMarker setting: logs, the client folder,
		// licenses and the root redirect.
		if (this.enabledFeatures.contains(KShieldFeature.ADMIN)) {
            final String logsPath = this.pathProvider.getPath("log");
            final Directory logsDirectory = new Directory(getContext(), new File(logsPath).toURI().toString());
            router.attach("private/logs/", logsDirectory);

            // The raw configuration file is offered only when the web password is non-blank, that
            // is, only when Basic authentication guards the routes.
            if (StringUtils.isNotBlank(this.password)) {
                router.attach("private/configuration", new FileResource(this.pathProvider.getPath("configuration.properties"), "configuration.properties", MediaType.APPLICATION_OCTET_STREAM));
            }
        	router.attach("client/", new Directory(getContext(), new File(this.pathProvider.getPath("client")).toURI().toString()));
        	router.attach("private/licenses", LicensesResource.class);

            // The root path sends the browser, with a 302, to the welcome page while no
            // authentication method is configured, and to the whois page afterwards. This is
            // decided once, when the routes are built.
            if (server.noAuthMethodsConfigured()) {
                router.attach(ROOT, new Redirector(getContext(), "static/welcome.page", Redirector.MODE_CLIENT_FOUND));
            } else {
                router.attach(ROOT, new Redirector(getContext(), "static/whois.page", Redirector.MODE_CLIENT_FOUND));
            }
		}

		// A permanent redirect, so clients may cache the mapping to the copy under "static/".
		router.attach("favicon.ico", new Redirector(getContext(), "static/favicon.ico", Redirector.MODE_CLIENT_PERMANENT));

		// Always attached whatever the feature set, so ACME challenge tokens stay reachable.
		router.attach(".well-known/acme-challenge/{token}", AcmeChallengeResource.class);
	}

    /**
     * Attaches the localised messages script behind a conditional-GET filter. Callers make sure it
     * is attached at most once per router.
     */
    private void attachMessages(Router router, final String lastModifiedStaticContent,
            final LocaleProvider localeProvider) {
        // Page that returns message_LANG.js file and applies server-side
		// templating + also handles static Etag for caching
		Filter messagesJS = new Filter(getContext(), new FreemarkerResource("messages.ftl", MediaType.TEXT_JAVASCRIPT, localeProvider, this.freemarkerConfig, this.dataModel)) {
			@Override
			protected int beforeHandle(Request request, Response response) {
				// The ETag joins the current locale and the static-content timestamp. For locale
				// "en" and value "42" it is "locale-en-42", so a new locale or newer static
				// content gives a new tag.
				String tag = "locale-" + localeProvider.getCurrentLocale().toString() + "-" + lastModifiedStaticContent;
				List<Tag> noneMatch = request.getConditions().getNoneMatch();
				// If the client already holds this tag, the filter answers 304 and stops, and the
				// template is not rendered.
				if (noneMatch != null && noneMatch.contains(new Tag(tag))) {
					response.setStatus(Status.REDIRECTION_NOT_MODIFIED);
					return Filter.STOP;
				} else {
					// Otherwise the tag goes into the request attributes under "http-ETag" for the
					// FreeMarker resource downstream, and the request continues to rendering.
					request.getAttributes().put("http-ETag", tag);
					return Filter.CONTINUE;
				}
			}
		};
		// The {id} part of the file name is captured as a template variable, for example
		// "messages_en.js" gives id "en".
		router.attach(ROOT + "static/js/messages_{id}.js", messagesJS);
    }

	/**
	 * Builds the token-manager area as its own router, wrapped in a KShieldAuthFilter that allows
	 * only the role service's token-manager users. The filter is what gets attached under
	 * "tokenman/".
	 */
	private Filter createTokenmanResources(final RoleService roleService, final SSOService ssoService, final LocaleProvider localeProvider) {
    	Router tokenmanRouter = new Router(getContext());
		tokenmanRouter.attach("tokenmanager.page", new FreemarkerResource("tokenmanager.ftl", MediaType.TEXT_HTML, localeProvider, this.freemarkerConfig, this.dataModel));

		tokenmanRouter.attach("api/events/{session}", EventResource.class);
		tokenmanRouter.attach("api/tokenman/{rdn}", TokenmanResource.class);

		// Tokenman needs access to the LDAP API
		tokenmanRouter.attach("api/connectors", LDAPUsersResource.class);
		// Three forms of the connectors path (no slash, trailing slash, and with a DN) all map to
		// the same resource, so every variant the client may request has a route.
		tokenmanRouter.attach("api/connectors/", LDAPUsersResource.class);
		tokenmanRouter.attach("api/connectors/{dn}", LDAPUsersResource.class);

		// The allowed user list is read from the role service when the routes are built.
		final KShieldAuthFilter userFilter = new KShieldAuthFilter(ssoService).allow(roleService.getTokenmanUsers());
		userFilter.setNext(tokenmanRouter);
		return userFilter;
	}

	/**
	 * Same layout as the token-manager area, for the dynamic-group page and its two API routes.
	 */
	private Filter createDynamicGroupResources(final RoleService roleService, final SSOService ssoService, final LocaleProvider localeProvider) {
		Router tokenmanRouter = new Router(getContext());
		tokenmanRouter.attach("dynamicgroups.page", new FreemarkerResource("dynamicgroups.ftl", MediaType.TEXT_HTML, localeProvider, this.freemarkerConfig, this.dataModel));

		tokenmanRouter.attach("api/dynamicgroup/{rdn}", DynamicGroupAssignmentResource.class);
		tokenmanRouter.attach("api/dynamicgroups", DynamicGroupAssignmentsResource.class);

		// Access is limited to the role service's dynamic-group users.
		final KShieldAuthFilter userFilter = new KShieldAuthFilter(ssoService).allow(roleService.getDynamicGroupsUsers());
		userFilter.setNext(tokenmanRouter);
		return userFilter;
	}

	/**
	 * Builds the messaging area under "user/": the send-message page with its yellow-message
	 * model, the send API, and the connector lookup routes.
	 */
	private Filter createUserResources(final RoleService roleService, final SSOService ssoService,
			final LocaleProvider localeProvider, final LicenseServer licenseServer) {
		Router userRouter = new Router(getContext());
		userRouter.attach("message.page", new FreemarkerResource("sendMessage.ftl", MediaType.TEXT_HTML, localeProvider, this.freemarkerConfig, this.dataModel)
		        .register(new YellowMessageModelProvider(licenseServer)));

		userRouter.attach("api/sendMessage", YellowMessageResource.class);
		userRouter.attach("api/connectors", LDAPUsersResource.class);
		userRouter.attach("api/connectors/", LDAPUsersResource.class);
		userRouter.attach("api/connectors/{dn}", LDAPUsersResource.class);

		// Access is limited to the role service's messaging users, as read when the routes are
		// built.
		final KShieldAuthFilter userFilter = new KShieldAuthFilter(ssoService).allow(roleService.getMessagingUsers());
		userFilter.setNext(userRouter);
		return userFilter;
	}

	/**
	 * Creates a KeyShield-specific challenge authenticator.
	 *
	 * @return A new KeyShield challenge authenticator.
	 */
	private ChallengeAuthenticator createChallengeAuthenticator() {
		// Reads services from the singleton locator, so the locator must be initialised before
		// createInboundRoot runs.
		final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();

		final RoleService roleService = locator.getSSOServiceProvider().getRoleService();

		// Uses HTTP Basic with the realm text shown, and also receives the SSO service and role
		// service.
		return new KShieldChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, "Authentication required!",
				locator.getSSOService(), roleService);
	}

	/**
	 * Attaches the public API, status, SAML, OIDC and admin JSON routes to the given root router.
	 * The status route is attached in every configuration.
	 */
	public void attachAPIResoruces(final Router router, final KeyShieldServiceLocator locator) {
	    final LocaleProvider localeProvider = locator.getLocaleProvider();
        // With API enabled, the "api" sub-router carries the API-key-protected user-by-IP and
        // client-message routes as well as the open status and CA-certificate routes.
        if (this.enabledFeatures.contains(KShieldFeature.API)) {

	        final Router apiRouter = new Router(getContext());
	        final CorsFilter corsFilter = new CorsFilter(getContext(), apiRouter);
	        // CORS accepts any origin but does not allow credentials.
	        corsFilter.setAllowedOrigins(new HashSet<>(Arrays.asList(new String[] { "*" })));
	        corsFilter.setAllowedCredentials(false);

	        // One authorization service instance is shared by every APIAuthenticator created
	        // through attachAPI.
	        final APIAuthorizationService apiAuthService = KeyShieldServiceLocator.getInstance().getApiAuthService();

            // The user-by-IP lookup can be reached in two ways: by the plain path, or with the API
            // key as a path segment, giving it as the {apiKey} variable.
            attachAPI(apiAuthService, apiRouter, "/userByIP/{ip}", UserByIPResource.class);
	        attachAPI(apiAuthService, apiRouter, "/auth/{apiKey}/api/userByIP/{ip}", UserByIPResource.class);
	        attachAPI(apiAuthService, apiRouter, "/sendClientMessage", ClientMessageResource.class);
	        // The status and CA-certificate routes are attached directly, without an API
	        // authenticator.
	        apiRouter.attach("/" + APP_STATUS_PATH, StatusResource.class);
	        apiRouter.attach("/apicert", APICACertResource.class);

	        // All routes of apiRouter are reached through the CORS filter attached at "api".
	        router.attach("api", corsFilter);

	        // The JSON and XML user-by-IP templates sit at the root router, outside the CORS
	        // sub-router, but still behind API-key authentication.
	        attachAPI(apiAuthService, router, this.userByIpResJSON, UserByIPJSONResource.class);
	        attachAPI(apiAuthService, router, this.userByIpResXML, UserByIPXMLResource.class);
	    } else {
            // Without the API feature, "api" still exists behind the same CORS settings but holds
            // only the status route.
            final Router apiRouter = new Router(getContext());
            final CorsFilter corsFilter = new CorsFilter(getContext(), apiRouter);
            corsFilter.setAllowedOrigins(new HashSet<>(Arrays.asList(new String[] { "*" })));
            corsFilter.setAllowedCredentials(false);

            apiRouter.attach("/" + APP_STATUS_PATH, StatusResource.class);

            router.attach("api", corsFilter);
	    }

        // SAML routes hang directly on the root router. "saml/auth" with and without a trailing
        // slash go to different targets.
        if (this.enabledFeatures.contains(KShieldFeature.SAML)) {
            final ConfigProvider configProvider = locator.getApplication();

            router.attach("saml/auth", SAMLAuhorizationResource.class);
            // The trailing-slash form renders the IdP auth template with the SP-profile model
            // instead of calling the authorization resource.
            router.attach("saml/auth/", new FreemarkerResource("saml/idpauth.ftl", MediaType.TEXT_HTML, localeProvider, this.freemarkerConfig, this.dataModel)
                    .register(new SAMLSPProfileModelProvider(configProvider, locator.getSamlService())));
            // The {spp} value from the path is handed to the authorization resource.
            router.attach("saml/auth/{spp}", SAMLAuhorizationResource.class);
            router.attach("saml/login", SAMLLoginResource.class);
            router.attach("saml/login/{spp}", SAMLLoginResource.class);

            router.attach("saml/idpp/{spp}", SAMLIdPMetadataResource.class);
            router.attach("saml/sp/metadata", SAMLSPMetadataResource.class);

            router.attach("saml/idp/metadata/import", SAMLIdpMetadataImportResource.class);
            router.attach("saml/sp/metadata/import", SAMLSpMetadataImportResource.class);

            router.attach("saml/authfailed", new FreemarkerResource("saml/authfailed.ftl", MediaType.TEXT_HTML, localeProvider, this.freemarkerConfig, this.dataModel)
                    .register(new SAMLSPProfileModelProvider(configProvider, locator.getSamlService())));
        }

        // OIDC endpoints get their own router behind a CORS filter that allows any origin and no
        // credentials, like the API router.
        if (this.enabledFeatures.contains(KShieldFeature.OIDC)) {
            final ConfigProvider configProvider = locator.getApplication();

            // Paths in this sub-router begin with "/" because they follow the "oidc" prefix
            // attached below.
            final Router oidcRouter = new Router(getContext());
            final CorsFilter corsFilter = new CorsFilter(getContext(), oidcRouter);
            corsFilter.setAllowedOrigins(new HashSet<>(Arrays.asList(new String[] { "*" })));
            corsFilter.setAllowedCredentials(false);

            oidcRouter.attach("/.well-known/openid-configuration", DiscoveryResource.class);
            oidcRouter.attach("/oauth2/authorize", AuthorizationResource.class);
            oidcRouter.attach("/oauth2/token", TokenResource.class);
            oidcRouter.attach("/oauth2/jwks", JwksResource.class);
            oidcRouter.attach("/oauth2/userinfo", UserinfoResource.class);
            oidcRouter.attach("/login.page", new FreemarkerResource("oidc/login.ftl", MediaType.TEXT_HTML, localeProvider, this.freemarkerConfig, this.dataModel)
                    .register(new OIDCLoginModelProvider(configProvider, locator.getOidcService())));
            oidcRouter.attach("/login", OIDCLoginResource.class);

            // For example, discovery is served at "oidc/.well-known/openid-configuration".
            router.attach("oidc", corsFilter);
        }

        // Attached whatever the features, in addition to the "api/status" route.
        router.attach("status", StatusResource.class);

        // Admin JSON and API routes. They are guarded only by the Basic authenticator wrapped
        // around the whole router in createInboundRoot, when a password is set.
        if (this.enabledFeatures.contains(KShieldFeature.ADMIN)) {
            router.attach("private/json/events/{session}", EventResource.class);
            // Reuses the JSON user-by-IP template under "private/", here without an
            // APIAuthenticator.
            router.attach("private/" + this.userByIpResJSON, UserByIPJSONResource.class);
            router.attach("private/json/sessions", SessionsResource.class);
            router.attach("private/json/users", UsersJSONResource.class);
            router.attach("private/json/stats/{key}/{type}", StatsJSONResource.class);
            router.attach("private/json/stats2/{key}", StatsResource2.class);
            router.attach("private/json/ds/user", DSUsersResource.class);
            router.attach("private/json/ds/group/{id}", DSGroupResource.class);
            router.attach("private/json/ds/user/{id}", DSUserResource.class);
            router.attach("private/json/connectors", LDAPUsersResource.class);
            router.attach("private/json/connectors/", LDAPUsersResource.class);
            router.attach("private/json/connectors/{dn}", LDAPUsersResource.class);
            router.attach("private/json/tokenman/{rdn}", TokenmanResource.class);
            // Certificates
            router.attach("private/json/certificates", CertificateStoresResource.class);
            router.attach("private/json/certificates/", CertificateStoresResource.class);
            router.attach("private/json/certificates/view/{storeId}", CertificatesResource.class);
            router.attach("private/json/certificates/view/{storeId}/{alias}", CertificateResource.class);
            router.attach("private/json/certificates/download/{storeId}/{alias}", CertificateDownloadResource.class);

            router.attach("private/json/certificates/importPEM/{storeId}", CertificateImportResource.class);
            router.attach("private/json/certificates/importPKCS12/{storeId}", CertificateImportPKCS12Resource.class);
            router.attach("private/json/certificates/exportPKCS12/{storeId}/{alias}", CertificateExportPKCS12Resource.class);
            router.attach("private/json/certificates/exportPrivateKey/{storeId}/{alias}", CertificateExportPrivateKeyResource.class);

            router.attach("private/json/certificates/createCSR/{storeId}/{alias}", CertificateCreateCSRResource.class);
            router.attach("private/json/certificates/parseCSR", ParseCsrResource.class);
            router.attach("private/json/certificates/importCertWithKey/{storeId}", CertificateImportWithPrivateKeyResource.class);
            router.attach("private/json/certificates/importCert/{storeId}", CertificateImportResource.class);
            router.attach("private/json/certificates/updateCert/{storeId}/{alias}", CertificateImportResource.class);

            // Certificate Authority
            router.attach("private/json/ca/create/{storeId}", CertificateFormResource.class);
            router.attach("private/json/ca/sign/{storeId}", CertificateSignResource.class);
            router.attach("private/json/ca/renew/{storeId}/{alias}", CertificateFormResource.class);
            router.attach("private/json/ca/chpass/{storeId}/{alias}", CertificateChpassResource.class);
            router.attach("private/json/ca/rename/{storeId}/{alias}", CertificateRenameResource.class);

            router.attach("private/json/metrics", MetricsResource.class);
            router.attach("private/json/connector/{connector}/", LDAPUsersResource.class);
            router.attach("private/json/connector/{connector}/{dn}", LDAPUsersResource.class);

            // The upload target is a fixed keytab path. The {instance} variable is captured from
            // the URL but does not change that path here.
            router.attach("private/json/config/ldap_{instance}/kerberosKeytab", new FileUploadResource(this.pathProvider.getPath(
                    "files/kerberos/keytabs/keytab")));

            // The "/form" and "/instances" routes are attached before the bare {section} route, so
            // they are in place ahead of it.
            router.attach("private/json/config/{section}/form", ConfigFormResource.class);
            router.attach("private/json/config/{section}/instances", ConfigInstancesResource.class);
            router.attach("private/json/config/{section}", ConfigResource.class);
            router.attach("private/downloadKeytab", KeytabDownloadResource.class);
            router.attach("private/json/service/{cmd}", ServiceResource.class);
            router.attach("private/json/supressAlert/{key}/{message}", SuppressAlertResource.class);
            router.attach("private/json/yellowMessage", YellowMessageResource.class);
            router.attach("private/json/ldap", DSBrowserResource.class);
            router.attach("private/json/ldap/{fdn}", DSBrowserResource.class);

            router.attach("private/api/logview", LogViewResource.class);
            router.attach("private/api/log", LogBrowseResource.class);
            router.attach("private/api/auditlog", AuditLogResource.class);
            router.attach("private/api/yellowMessage", YellowMessageResource.class);

        }
	}

	/**
	 * Attaches an APIAuthenticator at the path and places the resource class behind it, so the
	 * resource is reached only through the authenticator.
	 */
	private void attachAPI(APIAuthorizationService apiAuthService, Router router, String path, Class<? extends ServerResource> target) {
		final APIAuthenticator apiAuth = new APIAuthenticator(getContext(), apiAuthService);
        // Each call creates a new authenticator, so routes do not share authenticator state; they
        // share only the authorization service.
        router.attach(path, apiAuth);
        // Giving setNext a resource class makes Restlet wrap it in a Finder, which creates a new
        // resource instance for each request.
        apiAuth.setNext(target);
	}

	/**
	 * Configures file extensions.
	 */
	private void configureServer() {
		// Configures the application's MetadataService, which maps file extensions to media types
		// for served files and sets the default character set.
		MetadataService metadataService = getMetadataService();
		metadataService.setDefaultCharacterSet(CharacterSet.UTF_8);
		// The common extensions are loaded first. The explicit mappings that follow register each
		// listed extension with its type marked as preferred.
		metadataService.addCommonExtensions();
		// Files with an unknown extension are served as a generic binary stream.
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
		// ".page" files are served as HTML, which matches the pages registered on the
		// FreemarkerDirectory.
		metadataService.addExtension("page", MediaType.TEXT_HTML, true);
		metadataService.addExtension("multipart-form", MediaType.MULTIPART_FORM_DATA, true);
		// MediaType.register adds the XPI type to Restlet's shared media-type registry, not only
		// to this application.
		final MediaType XPI = MediaType.register("application/x-xpinstall", "Mozilla XPI package");
		metadataService.addExtension("xpi", XPI, true);
		metadataService.addExtension("appcache", MEDIATYPE_CACHEMANIFEST, true);
		// The extension "pkix-cert" maps to the public MEDIATYPE_PKIXCERT constant, the same
		// constant that other classes can refer to.
		metadataService.addExtension("pkix-cert", MEDIATYPE_PKIXCERT, true);
	}
}
