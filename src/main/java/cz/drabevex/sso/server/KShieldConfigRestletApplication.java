/*
 * Builds the Restlet request-handling tree for the configuration editor: a Router maps API paths,
 * Freemarker-rendered pages, static files, logs and downloads to resources, and the returned root
 * wraps that router in a JSONResourceCacheFilter. createInboundRoot sets up the metadata service
 * first, then attaches API routes, then web-interface routes, all sharing the path provider,
 * Freemarker configuration, data model and config provider given to the constructor. A null
 * Freemarker configuration turns off template rendering, leaving plain static files.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.restlet.FileResource;
import cz.drabevex.libs.restlet.FreemarkerDirectory;
import cz.drabevex.libs.restlet.FreemarkerResource;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.filter.JSONResourceCacheFilter;
import cz.drabevex.sso.freemarker.ClientConfigModelProvider;
import cz.drabevex.sso.freemarker.ConfigModelProvider;
import cz.drabevex.sso.server.resources.CertificateDownloadResource;
import cz.drabevex.sso.server.resources.ConfigFormResource;
import cz.drabevex.sso.server.resources.ConfigInstancesResource;
import cz.drabevex.sso.server.resources.ConfigResource;
import cz.drabevex.sso.server.resources.FileUploadResource;
import cz.drabevex.sso.server.resources.LDAPUsersResource;
import cz.drabevex.sso.server.resources.LicensesResource;
import cz.drabevex.sso.server.resources.SelfSignedCertificateGeneratorResource;
import cz.drabevex.sso.server.resources.ServiceResource;
import cz.drabevex.sso.server.resources.StatusResource;
import cz.drabevex.sso.server.resources.StopResource;
import cz.drabevex.sso.server.resources.TokenmanResource;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.data.Tag;
import org.restlet.resource.Directory;
import org.restlet.routing.Filter;
import org.restlet.routing.Redirector;
import org.restlet.routing.Router;
import org.restlet.service.MetadataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class represents a restlet application.
 * 
 */
public class KShieldConfigRestletApplication extends Application {

	private static final Logger log = LoggerFactory.getLogger(KShieldConfigRestletApplication.class);

	/** Media type pkix-cert */
	public static final MediaType MEDIATYPE_PKIXCERT = new MediaType("application/pkix-cert");
	/** Cache manifest media type */
	private static final MediaType MEDIATYPE_CACHEMANIFEST = new MediaType("text/cache-manifest");

	/** File path provider */
	private final FilePathProvider pathProvider;
	/** Freemarker data model */
	private final TemplateHashModel dataModel;
	/** Freemarker configuration */
	private final Configuration freemarkerConfig;
	/** Restlet uri */
	private final String uri;
	/** KeyShield config provider */
	private ConfigProvider configProvider;

	/** Application status path */
	private static final String APP_STATUS_PATH = "status";

	/**
	 * Constructor
	 * 
	 * @param uri Restlet uri
	 * @param pathProvider File path provider
	 * @param dataModel Freemarker data model
	 * @param freemarkerConfig Freemarker configuration
	 * @param configProvider KeyShield config provider
	 * @param enabledFeatures Enabled features
	 */
	public KShieldConfigRestletApplication(String uri, FilePathProvider pathProvider, TemplateHashModel dataModel, Configuration freemarkerConfig, ConfigProvider configProvider, EnumSet<KShieldFeature> enabledFeatures) {
		this.uri = uri;
		this.pathProvider = pathProvider;
		this.dataModel = dataModel;
		this.freemarkerConfig = freemarkerConfig;
		this.configProvider = configProvider;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.restlet.Application#createInboundRoot()
	 */
	@Override
	public synchronized Restlet createInboundRoot() {
		// The logging context is reset in finally, so the marked context stays in place only for
		// this one info message, even if logging throws.
		try {
			Logging.setImportantLoggingContext();
			log.info(uri + " attaching configuration editor");
		} finally {
			Logging.resetImportantLoggingContext();
		}
		final Router router = new Router(getContext());
		// Extension-to-media-type mappings are set before any resource is attached, so directories
		// and files served later use them.
		configureServer();

		KeyShieldServiceLocator serviceLocator = KeyShieldServiceLocator.getInstance();

		attachAPIResoruces(router, serviceLocator);
		attachWebInterfaceResources(router, serviceLocator);
		// The filter, not the router, is returned, so every inbound request passes through it
		// before reaching any route.
		JSONResourceCacheFilter jsonResourceCacheFilter = new JSONResourceCacheFilter(getContext());
		jsonResourceCacheFilter.setNext(router);
		return jsonResourceCacheFilter;
	}

	/**
	 * Configures restets for web interface.
	 * 
	 * @param router Router
	 * @param serviceLocator Service locator
	 */
	public void attachWebInterfaceResources(final Router router, KeyShieldServiceLocator serviceLocator) {
		// A new random salt is made on each call, so ETags for the message scripts stop matching
		// once the router is rebuilt, for example after a restart.
		final String etagSalt = PasswordGenerator.getRandomPassword("*********");
		LocaleProvider localeProvider = serviceLocator.getLocaleProvider();
		String templatePath;
		Directory staticDir;

		// Without a Freemarker configuration, only the plain static directory is attached; there
		// are no rendered pages, message scripts, client config download or setup script.
		if (freemarkerConfig != null) {
			templatePath = pathProvider.getPath("static");
			attachMessages(router, etagSalt, localeProvider);
			// The template directory is the same "static" path that the plain Directory below
			// serves, so templates and raw files share one folder.
			FreemarkerDirectory freemarker = new FreemarkerDirectory(getContext(), new File(templatePath).toURI().toString(), localeProvider, freemarkerConfig, dataModel);
			// The client configuration file is rendered on each request from kshieldcfg.ftl, using
			// the model that ClientConfigModelProvider builds from configProvider, and is sent as
			// octet-stream.
			router.attach("kshield/kshield.cfg", new FreemarkerResource("kshieldcfg.ftl", MediaType.APPLICATION_OCTET_STREAM, localeProvider, freemarkerConfig, dataModel).register(new ClientConfigModelProvider(configProvider)));
			router.attach("setup/kshield_ad_setup.ps1", new FileResource(pathProvider.getPath("setup/kshield_ad_setup.ps1"), "kshield_ad_setup.ps1", MediaType.APPLICATION_OCTET_STREAM));
			// The editor page gets its data model from the current configuration through
			// ConfigModelProvider.
			freemarker.register("editconfig.page", new ConfigModelProvider(configProvider));
			router.attach("static/", freemarker);
			attachMessages(router, etagSalt, localeProvider);
			// Attached after the Freemarker directory on the same "static/" prefix, so the router
			// considers the template directory first.
			router.attach("static/", new Directory(getContext(), new File(templatePath).toURI().toString()));
		} else {
			staticDir = new Directory(getContext(), new File(pathProvider.getPath("static")).toURI().toString());
			router.attach("static/", staticDir);
		}

		String logsPath = pathProvider.getPath("log");
		Directory logsDir = new Directory(getContext(), new File(logsPath).toURI().toString());
		router.attach("private/logs/", logsDir);
		// The raw configuration.properties file is offered as a download under the private path.
		router.attach("private/configuration", new FileResource(pathProvider.getPath("configuration.properties"), "configuration.properties", MediaType.APPLICATION_OCTET_STREAM));
		router.attach("client/", new Directory(getContext(), new File(pathProvider.getPath("client")).toURI().toString()));
		router.attach("private/licenses", LicensesResource.class);
		// An empty path redirects to the editor page, making it the entry point of the interface.
		router.attach("", new Redirector(getContext(), "static/editconfig.page", 2));
		router.attach("favicon.ico", new Redirector(getContext(), "static/favicon.ico", Redirector.MODE_CLIENT_PERMANENT));

	}

	/**
	 * Attaches a filter in front of the messages.ftl template so a browser that already holds the
	 * current locale's scripts gets a 304 instead of a new rendering.
	 */
	private void attachMessages(final Router router, final String etagSalt, LocaleProvider localeProvider) {
		Filter messagesJS = new Filter(getContext(), new FreemarkerResource("messages.ftl", MediaType.TEXT_JAVASCRIPT, localeProvider, freemarkerConfig, dataModel)) {

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.restlet.routing.Filter#beforeHandle(org.restlet.Request, org.restlet.Response)
			 */
			@Override
			protected int beforeHandle(final Request request, final Response response) {
				// For example, locale en_US and salt S give the tag "locale-en_US-S"; a change of
				// locale or salt gives a new tag.
				String tag = "locale-" + localeProvider.getCurrentLocale().toString() + "-" + etagSalt;

				List<Tag> noneMatch = request.getConditions().getNoneMatch();
				// A match means the client's copy is current, so the status is set to 304 and STOP
				// keeps the template from rendering.
				if (noneMatch != null && noneMatch.contains(new Tag(tag))) {
					response.setStatus(Status.REDIRECTION_NOT_MODIFIED);
					return STOP;
				} else {
					// With no match, the tag is put under the "http-ETag" request attribute and
					// the request goes on to the template.
					request.getAttributes().put("http-ETag", tag);
					return CONTINUE;
				}
			}
		};

		router.attach("static/js/messages_{id}.js", messagesJS);
	}

	/**
	 * Configures restlets for API synchronization.
	 * 
	 * @param router Router
	 * @param serviceLocator Service locator
	 */
	public void attachAPIResoruces(final Router router, KeyShieldServiceLocator serviceLocator) {
		// The status route uses the shared constant, not a literal private/ path.
		router.attach(APP_STATUS_PATH, StatusResource.class);
		router.attach("private/api/stop", StopResource.class);
		// Three templates send the bare path, the path with a trailing slash and the path with a
		// {dn} value to the same resource.
		router.attach("private/json/connectors", LDAPUsersResource.class);
		router.attach("private/json/connectors/", LDAPUsersResource.class);
		router.attach("private/json/connectors/{dn}", LDAPUsersResource.class);
		router.attach("private/json/tokenman/{rdn}", TokenmanResource.class);
		// The default webHost section and each webHost_{instance} both upload into the same
		// keys/httpsKeystore path, and the samlsp routes below do the same with
		// keys/samlspKeystore.
		router.attach("private/json/config/webHost/httpsKeystore", new FileUploadResource(pathProvider.getPath("keys/httpsKeystore")));
		router.attach("private/json/config/webHost_{instance}/httpsKeystore", new FileUploadResource(pathProvider.getPath("keys/httpsKeystore")));
		router.attach("private/json/config/api/apiKeystore", new FileUploadResource(pathProvider.getPath("keys/apiKeystore")));
		router.attach("private/json/config/ldapsrv/embeddedLDAPKeystore", new FileUploadResource(pathProvider.getPath("keys/embeddedLDAPKeystore")));
		// The form and instances routes are attached before the generic {section} route, so the
		// router considers the more specific templates first.
		router.attach("private/json/config/{section}/form", ConfigFormResource.class);
		router.attach("private/json/config/{section}/instances", ConfigInstancesResource.class);
		router.attach("private/json/config/{section}", ConfigResource.class);
		router.attach("private/json/config/samlsp_{instance}/samlspKeystore", new FileUploadResource(pathProvider.getPath("keys/samlspKeystore")));
		router.attach("private/json/config/samlsp/samlspKeystore", new FileUploadResource(pathProvider.getPath("keys/samlspKeystore")));
		router.attach("private/downloadCert", CertificateDownloadResource.class);
		router.attach("private/createSelfSignedCert/{id}", SelfSignedCertificateGeneratorResource.class);
		router.attach("private/json/service/{cmd}", ServiceResource.class);
	}

	/**
	 * Configures extension for file extensions.
	 * 
	 */
	private void configureServer() {
		// Settings apply to the whole application, so all attached directories and file resources
		// share them.
		MetadataService metadataService = getMetadataService();
		metadataService.setDefaultCharacterSet(CharacterSet.UTF_8);
		metadataService.addCommonExtensions();

		// Any extension that is not mapped falls back to octet-stream.
		metadataService.setDefaultMediaType(MediaType.APPLICATION_OCTET_STREAM);
		// The true flag marks each mapping as preferred for its media type, on top of the common
		// extensions added above.
		metadataService.addExtension("js", MediaType.APPLICATION_JAVASCRIPT, true);
		metadataService.addExtension("css", MediaType.TEXT_CSS, true);
		metadataService.addExtension("csv", MediaType.TEXT_CSV, true);
		metadataService.addExtension("txt", MediaType.TEXT_PLAIN, true);
		// Log and zip files are served as octet-stream, not as text or archive types.
		metadataService.addExtension("log", MediaType.APPLICATION_OCTET_STREAM, true);
		metadataService.addExtension("zip", MediaType.APPLICATION_OCTET_STREAM, true);
		metadataService.addExtension("png", MediaType.IMAGE_PNG, true);
		metadataService.addExtension("jpg", MediaType.IMAGE_JPEG, true);
		metadataService.addExtension("jpeg", MediaType.IMAGE_JPEG, true);
		// The "page" extension is served as HTML, which matches the editconfig.page template name.
		metadataService.addExtension("page", MediaType.TEXT_HTML, true);
		metadataService.addExtension("appcache", MEDIATYPE_CACHEMANIFEST, true);
		// The pkix-cert extension maps to the public MEDIATYPE_PKIXCERT constant, which other code
		// can also use.
		metadataService.addExtension("pkix-cert", MEDIATYPE_PKIXCERT, true);
	}
}
