/*
 * Issues a JWT assertion for the user signed in at the request IP and delivers it to a configured
 * service provider. redirect resolves the provider profile from the route attribute id, sends
 * unauthenticated users to the profile's unauthTarget, asks the profile to build the assertion
 * with the optional rid query value, writes an audit record when JWT auditing is enabled, and then
 * either redirects with the token in the query string when the profile's auth method is GET, or
 * renders an HTML page from a template for any other method.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.JwtAuthAuditRecord;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.services.JwtAssertionService;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;
import cz.drabevex.sso.services.impl.jwt.JwtServiceProviderProfile;

import freemarker.template.Template;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.server.config.ConfigurationException;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtResource extends APIResource {
    private static final Logger log = LoggerFactory.getLogger(JwtResource.class);
    private final JwtAssertionService jwtService = locator.getJwtService();
    private final AuditConfiguration auditConfig = locator.getAuditConfiguration();

    @Get
    public Representation redirect() {
        try {
            // The logging context is reset in finally on every exit path, including the early
            // returns.
            setLoggingContext();

            String spId = getAttribute("id");
            String rid = getQueryValue("rid");
            JwtServiceProviderProfile sp = jwtService.getSPProfile(spId);
            if (spId == null) {
                throw new IllegalArgumentException("missing mandatory JWT SP 'id' attribute!");
            }

            UserInfo user = getUserByIP(getRequestIP());
            if (!UserUtils.isAuthenticated(user)) {
                log.debug("JWT request form " + user.getIpAddress() + " is not authenticated -> redirecting to '" + sp.getUnauthTarget() + "'");
                return redirectUnauth(sp.getUnauthTarget());
            }

            // A ConfigurationException while building the assertion is handled like an
            // unauthenticated caller, by redirecting to unauthTarget.
            try {
                String assertion = sp.makeAuthAssertion(user, rid);

                if (auditConfig.isAuditJwtEnabled()) {
                    AuditLog.log(new JwtAuthAuditRecord(getRequestIP(), user.getFDN(), sp.getId()));
                }
                // The comparison is exact and case-sensitive, so get or a null method falls
                // through to the template page.
                if ("GET".equals(sp.getAuthMethod())) {
                    return sendAssertionRedirect(sp, assertion, getResponse());
                } else {
                    return sendAssertionPage(sp, assertion);
                }
            } catch (ConfigurationException e) {
                log.debug("JWT unable to make assertion: " + e.getLocalizedMessage() + " user: " + user);
                return redirectUnauth(sp.getUnauthTarget());
            }
        } finally {
            resetLoggingContext();
        }
    }

    private Representation sendAssertionRedirect(JwtServiceProviderProfile sp, String assertion, Response response) {
        // URI is used only to see whether the target already has a query: target /app with token
        // name jwt gives /app?jwt=<assertion>, and /app?x=1 gives /app?x=1&jwt=<assertion>. The
        // response is a temporary redirect with an empty body.
        URI authTarget = URI.create(sp.getAuthTarget());

        String authUri = authTarget.toString()
                           + (authTarget.getQuery() == null? "?" : "&")
                           + sp.getTokenName()
                           + "="
                           + assertion;
        response.redirectTemporary(authUri);
        return new StringRepresentation("");
    }

    /**
     * Fills the jwt/assertion.ftl template with the target, method, token name and assertion; an
     * IOException loading the template becomes an AppRuntimeException.
     */
    private Representation sendAssertionPage(JwtServiceProviderProfile sp, String assertion) {
        try {
            Template pageTemplate = getPageTemplate("jwt/assertion.ftl");
            Map<String, Object> pageModel = new TreeMap<String, Object>();
            pageModel.put("authTarget", sp.getAuthTarget());
            pageModel.put("authMethod", sp.getAuthMethod());
            pageModel.put("tokenName", sp.getTokenName());
            pageModel.put("assertion", assertion);

            return new TemplateRepresentation(pageTemplate, pageModel, MediaType.TEXT_HTML);
        } catch (IOException e) {
            throw new AppRuntimeException("Error '" + e.getMessage() + "' rendering JWT assertion page template!");
        }
    }

    /**
     * Carries the original query over the same way as HTTPRedirectResource: appended with & if the
     * target has a ?, else with ?, and omitted when blank or not encodable. Answers 303.
     */
    private Representation redirectUnauth(String redirectURI) {
        String query = tryGetOriginalQuery();

        String targetURI;
        if (StringUtils.isNotBlank(query)) {
            if (redirectURI.indexOf('?') != -1) {
                targetURI = redirectURI + '&' + query;
            } else {
                targetURI = redirectURI + '?' + query;
            }
        } else {
            targetURI = redirectURI;
        }

        if (log.isDebugEnabled()) {
            log.debug("redirecting to " + targetURI);
        }
        getResponse().redirectSeeOther(targetURI);

        return new StringRepresentation("redirecting...");
    }

    private String tryGetOriginalQuery() {
        try {
            return getQuery().encode();
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("failed to encode request query string", e);
            }
            return null;
        }
    }
}
