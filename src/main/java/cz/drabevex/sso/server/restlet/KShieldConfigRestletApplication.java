/*
 * Builds the Restlet routing tree for the configuration editor. createInboundRoot first sets up
 * the media type metadata, then attaches the JSON API routes and the web interface routes to one
 * Router, and wraps that router in a JSON cache filter that receives every request first. The
 * constructor only stores its arguments, which are read later while routes are built. Static pages
 * go through FreeMarker templates when a FreeMarker configuration is given and are served as plain
 * directories when it is null. Every file location is looked up in the path provider by a key such
 * as "static" or "log".
 */
package cz.drabevex.sso.server.restlet;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.restlet.FileResource;
import cz.drabevex.libs.restlet.FreemarkerDirectory;
import cz.drabevex.libs.restlet.FreemarkerResource;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.filter.JSONResourceCacheFilter;
import cz.drabevex.logging.Logging;
import cz.drabevex.sso.freemarker.ClientConfigModelProvider;
import cz.drabevex.sso.freemarker.ConfigModelProvider;
import cz.drabevex.sso.server.resources.ConfigFormResource;
import cz.drabevex.sso.server.resources.ConfigInstancesResource;
import cz.drabevex.sso.server.resources.ConfigResource;
import cz.drabevex.sso.server.resources.LDAPUsersResource;
import cz.drabevex.sso.server.resources.LicensesResource;
import cz.drabevex.sso.server.resources.ServiceResource;
import cz.drabevex.sso.server.resources.StatusResource;
import cz.drabevex.sso.server.resources.StopResource;
import cz.drabevex.sso.server.resources.TokenmanResource;
import cz.drabevex.sso.server.resources.cert.CertificateChpassResource;
import cz.drabevex.sso.server.resources.cert.CertificateCreateCSRResource;
import cz.drabevex.sso.server.resources.cert.CertificateDownloadResource;
import cz.drabevex.sso.server.resources.cert.CertificateExportPKCS12Resource;
import cz.drabevex.sso.server.resources.cert.CertificateFormResource;
import cz.drabevex.sso.server.resources.cert.CertificateImportPKCS12Resource;
import cz.drabevex.sso.server.resources.cert.CertificateImportResource;
import cz.drabevex.sso.server.resources.cert.CertificateImportWithPrivateKeyResource;
import cz.drabevex.sso.server.resources.cert.CertificateRenameResource;
import cz.drabevex.sso.server.resources.cert.CertificateResource;
import cz.drabevex.sso.server.resources.cert.CertificateStoresResource;
import cz.drabevex.sso.server.resources.cert.CertificatesResource;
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
 * SSO Server REST applicaton
 */
public class KShieldConfigRestletApplication extends Application {

    /**
     * Shared by all instances; used for the startup message in createInboundRoot.
     */
    private static final Logger log = LoggerFactory.getLogger(KShieldConfigRestletApplication.class);

    /**
     * Public so other code can use the same certificate media type; it is also mapped to the
     * "pkix-cert" extension in configureServer.
     */
    public static final MediaType MEDIATYPE_PKIXCERT = new MediaType("application/pkix-cert");

    private static final MediaType MEDIATYPE_CACHEMANIFEST = new MediaType("text/cache-manifest");

    private final FilePathProvider pathProvider;

    private final TemplateHashModel dataModel;

    private final Configuration freemarkerConfig;

    private final String uri;

    private ConfigProvider configProvider;

    /**
     * Constructor
     *
     * @param uri
     * @param pathProvider
     * @param dataModel
     * @param freemarkerConfig
     * @param configProvider
     * @param enabledFeatures
     */
    public KShieldConfigRestletApplication(String uri, FilePathProvider pathProvider, TemplateHashModel dataModel,
                                           Configuration freemarkerConfig, ConfigProvider configProvider,
                                           EnumSet<KShieldFeature> enabledFeatures) {

        // No routes are created here; they are built in createInboundRoot, so every value stored
        // below must be ready before the application starts handling requests.
        this.uri = uri;
        this.pathProvider = pathProvider;
        this.dataModel = dataModel;
        this.freemarkerConfig = freemarkerConfig;
        this.configProvider = configProvider;
    }

    /**
     * Builds the inbound root from the stored fields and returns the JSON cache filter rather than
     * the router, so the filter runs before any route is chosen.
     */
    @Override
    public synchronized Restlet createInboundRoot() {
        try {
            // The important logging context is cleared in the finally block, so it is removed even
            // if the log call throws.
            Logging.setImportantLoggingContext();
            log.info(uri + " attaching configuration editor");
        } finally {
            Logging.resetImportantLoggingContext();
        }

        Router router = new Router(getContext());

        // Metadata such as the default character set and extension mappings is set before any
        // resource is attached.
        configureServer();

        KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
        attachAPIResoruces(router, locator);
        attachWebInterfaceResources(router, locator);

        JSONResourceCacheFilter jsonResourceCacheFilter = new JSONResourceCacheFilter(this.getContext());
        jsonResourceCacheFilter.setNext(router);
        return jsonResourceCacheFilter;
    }

    /**
     * Attaches the editor pages, message scripts, downloads, log and client directories, and the
     * root and favicon redirects. It uses the same router and locator that createInboundRoot
     * passed to attachAPIResoruces.
     */
    public void attachWebInterfaceResources(Router router, KeyShieldServiceLocator locator) {

        // random constant etag addon for resources that may change between server restarts
        // kept unchanged during single server run
        final String etagSalt = PasswordGenerator.getRandomPassword("*********");

        // One locale provider serves every template and the message ETag filter, so pages and
        // cached messages follow the same current locale.
        LocaleProvider localeProvider = locator.getLocaleProvider();
        if (freemarkerConfig != null) {

            // The same "static" folder is used as the template root and as the plain file
            // directory below.
            String templatePath = pathProvider.getPath("static");

            attachMessages(router, etagSalt, localeProvider);

            FreemarkerDirectory freemarker = new FreemarkerDirectory(this.getContext(),
                    new File(templatePath).toURI().toString(), localeProvider, freemarkerConfig, dataModel);

            // configuration files
            router.attach("kshield/kshield.cfg",
                    new FreemarkerResource("kshieldcfg.ftl", MediaType.APPLICATION_OCTET_STREAM, localeProvider,
                            freemarkerConfig, dataModel)
                            .register(new ClientConfigModelProvider(configProvider)));

            // The setup script is sent as an octet stream under a fixed file name, so the client
            // gets the raw file.
            router.attach("setup/kshield_ad_setup.ps1",
                    new FileResource(pathProvider.getPath("setup/kshield_ad_setup.ps1"), "kshield_ad_setup.ps1",
                            MediaType.APPLICATION_OCTET_STREAM));

            // The model provider is registered before the directory is attached, so
            // editconfig.page is rendered with configuration data from configProvider.
            freemarker.register("editconfig.page", new ConfigModelProvider(configProvider));
            router.attach("static/", freemarker);

            attachMessages(router, etagSalt, localeProvider);

            // Files under "static/" are attached a second time as a plain Directory on the same
            // template folder.
            router.attach("static/", new Directory(this.getContext(), new File(templatePath).toURI().toString()));
        } else {

            // Without a FreeMarker configuration, "static/" is served as plain files only and no
            // templates are rendered.
            Directory staticDir = new Directory(this.getContext(),
                    new File(pathProvider.getPath("static")).toURI().toString());

            attachMessages(router, etagSalt, localeProvider);
            router.attach("static/", staticDir);
        }

        String logsPath = pathProvider.getPath("log");
        Directory logsDir;

        logsDir = new Directory(this.getContext(), new File(logsPath).toURI().toString());
        // The "log" folder is exposed as a browsable directory under the private prefix.
        router.attach("private/logs/", logsDir);
        // The raw configuration.properties file is sent as a download named
        // "configuration.properties".
        router.attach("private/configuration",
                new FileResource(pathProvider.getPath("configuration.properties"), "configuration.properties",
                        MediaType.APPLICATION_OCTET_STREAM));

        router.attach("client/",
                new Directory(this.getContext(), new File(pathProvider.getPath("client")).toURI().toString()));

        router.attach("private/licenses", LicensesResource.class);

        // An empty path is answered with a 302 Found redirect to the editor page, so the browser
        // asks for it again each time.
        router.attach("", new Redirector(getContext(), "static/editconfig.page", Redirector.MODE_CLIENT_FOUND));
        // The favicon uses a 301 permanent redirect, which browsers may cache.
        router.attach("favicon.ico", new Redirector(getContext(), "static/favicon.ico", Redirector.MODE_CLIENT_PERMANENT));
    }

    /**
     * Serves static/js/messages_{id}.js from messages.ftl behind a filter that answers conditional
     * requests itself. The ETag is "locale-", the current locale, "-" and the salt. For example,
     * with locale en_US it is "locale-en_US-" plus the salt. The tag changes when the locale
     * changes and when the server restarts with a new salt.
     */
    private void attachMessages(Router router, final String etagSalt, final LocaleProvider localeProvider) {
        Filter messagesJS = new Filter(getContext(), new FreemarkerResource("messages.ftl",
                MediaType.TEXT_JAVASCRIPT, localeProvider, freemarkerConfig, dataModel)) {

            @Override
            protected int beforeHandle(Request request, Response response) {
                // etag depends on locale and changes on every server restart
                String tag = "locale-" + localeProvider.getCurrentLocale().toString() + "-" + etagSalt;
                // The client's If-None-Match tags; the null check covers requests that send no
                // such header.
                List<Tag> noneMatch = request.getConditions().getNoneMatch();
                if (noneMatch != null && noneMatch.contains(new Tag(tag))) {
                    response.setStatus(Status.REDIRECTION_NOT_MODIFIED);
                    // STOP ends handling here, so the template is not rendered and a 304 Not
                    // Modified goes back with no body.
                    return STOP;
                } else {
                    // On a miss the tag is stored in the request attributes under "http-ETag" and
                    // CONTINUE passes the request on to the template resource.
                    request.getAttributes().put("http-ETag", tag);
                    return CONTINUE;
                }
            }

        };
        // The {id} part of the path is not read by the filter; the ETag depends only on the
        // current locale and the salt.
        router.attach("static/js/messages_{id}.js", messagesJS);
    }

    /**
     * The status path is the only route in attachAPIResoruces outside the "private/" prefix.
     */
    private static final String APP_STATUS_PATH = "status";

    /**
     * Attaches JSON API reosurces
     *
     * @param router
     * @param locator
     */
    public void attachAPIResoruces(Router router, KeyShieldServiceLocator locator) {
        // Each route below is attached with its resource class, so the router makes a new resource
        // instance for each matching request.
        router.attach(APP_STATUS_PATH, StatusResource.class);
        router.attach("private/api/stop", StopResource.class);

        // jsonapi
        router.attach("private/json/connectors", LDAPUsersResource.class);
        // The connectors path without a slash, with a slash and with {dn} all go to
        // LDAPUsersResource, which must handle a missing dn.
        router.attach("private/json/connectors/", LDAPUsersResource.class);
        router.attach("private/json/connectors/{dn}", LDAPUsersResource.class);

        router.attach("private/json/tokenman/{rdn}", TokenmanResource.class);

        // The form and instances routes are attached before the bare {section} route, and each has
        // its own resource class.
        router.attach("private/json/config/{section}/form", ConfigFormResource.class);
        router.attach("private/json/config/{section}/instances", ConfigInstancesResource.class);
        router.attach("private/json/config/{section}", ConfigResource.class);

        router.attach("private/json/certificates", CertificateStoresResource.class);
        // The certificates path with and without a trailing slash goes to the store listing.
        router.attach("private/json/certificates/", CertificateStoresResource.class);
        router.attach("private/json/certificates/view/{storeId}", CertificatesResource.class);
        router.attach("private/json/certificates/view/{storeId}/{alias}", CertificateResource.class);

        router.attach("private/json/certificates/download/{storeId}/{alias}", CertificateDownloadResource.class);
        // CertificateImportResource serves importPEM, importCert and updateCert; only updateCert
        // supplies an {alias} variable.
        router.attach("private/json/certificates/importPEM/{storeId}", CertificateImportResource.class);
        router.attach("private/json/certificates/importPKCS12/{storeId}", CertificateImportPKCS12Resource.class);
        router.attach("private/json/certificates/exportPKCS12/{storeId}/{alias}", CertificateExportPKCS12Resource.class);
        router.attach("private/json/certificates/createCSR/{storeId}/{alias}", CertificateCreateCSRResource.class);
        router.attach("private/json/certificates/importCertWithKey/{storeId}", CertificateImportWithPrivateKeyResource.class);
        router.attach("private/json/certificates/importCert/{storeId}", CertificateImportResource.class);
        router.attach("private/json/certificates/updateCert/{storeId}/{alias}", CertificateImportResource.class);

        // CertificateFormResource serves both create, which has no {alias}, and renew, which has
        // one.
        router.attach("private/json/ca/create/{storeId}", CertificateFormResource.class);
        router.attach("private/json/ca/renew/{storeId}/{alias}", CertificateFormResource.class);
        router.attach("private/json/ca/chpass/{storeId}/{alias}", CertificateChpassResource.class);
        router.attach("private/json/ca/rename/{storeId}/{alias}", CertificateRenameResource.class);

        // Service commands come in as the {cmd} path variable.
        router.attach("private/json/service/{cmd}", ServiceResource.class);
    }

    /**
     * Sets the application's metadata service: UTF-8 as the default charset, the common
     * extensions, and then explicit mappings that override them.
     */
    private void configureServer() {
        MetadataService metadataService = getMetadataService();
        metadataService.setDefaultCharacterSet(CharacterSet.UTF_8);
        // The common extensions are added first, so the addExtension calls below are applied on
        // top of them.
        metadataService.addCommonExtensions();

        // force octet-stream media type of non-defined extensions
        metadataService.setDefaultMediaType(MediaType.APPLICATION_OCTET_STREAM);
        // The true argument makes each extension the preferred one for its media type.
        metadataService.addExtension("js", MediaType.APPLICATION_JAVASCRIPT, true);
        metadataService.addExtension("css", MediaType.TEXT_CSS, true);
        metadataService.addExtension("csv", MediaType.TEXT_CSV, true);
        metadataService.addExtension("txt", MediaType.TEXT_PLAIN, true);
        // Log and zip files are mapped to octet-stream, so they download instead of opening in the
        // browser.
        metadataService.addExtension("log", MediaType.APPLICATION_OCTET_STREAM, true);
        metadataService.addExtension("zip", MediaType.APPLICATION_OCTET_STREAM, true);

        // image files
        metadataService.addExtension("png", MediaType.IMAGE_PNG, true);
        metadataService.addExtension("jpg", MediaType.IMAGE_JPEG, true);
        metadataService.addExtension("jpeg", MediaType.IMAGE_JPEG, true);
        // ".page" files such as editconfig.page are served as HTML.
        metadataService.addExtension("page", MediaType.TEXT_HTML, true);
        // The appcache extension is sent with the text/cache-manifest media type.
        metadataService.addExtension("appcache", MEDIATYPE_CACHEMANIFEST, true);
        // Certificate files with the "pkix-cert" extension get the application/pkix-cert media
        // type.
        metadataService.addExtension("pkix-cert", MEDIATYPE_PKIXCERT, true);

    }
}
