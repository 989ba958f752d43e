/*
 * Sends the browser on to one of two configured URLs depending on whether the caller is signed in.
 * redirect reads the route attribute id, looks up the enabled redirect config instance of that id,
 * finds the user by the request IP and answers 303 to authTarget or unauthTarget, with the
 * original query string carried over by redirectTo.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.restlet.Request;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPRedirectResource extends APIResource {
    private static final Logger log = LoggerFactory.getLogger(HTTPRedirectResource.class);
    private final Config config = locator.getConfig();

    @Get
    public Representation redirect() {
        Request request = getRequest();

        try {
            // The logging context is set for the whole request and always reset in finally, also
            // when a missing or disabled id throws IllegalArgumentException.
            setLoggingContext();

            String redirectId = getAttribute("id");
            if (redirectId == null) {
                throw new IllegalArgumentException("missing mandatory redirect 'id' attribute!");
            }

            ConfigSection cs = config.getInstance("redirect", redirectId);
            if (cs == null || !cs.getBoolean("enabled")) {
                throw new IllegalArgumentException("invalid redirect 'id' attribute!");
            }

            UserInfo user = getUserByIP(getRequestIP(), null);
            if (UserUtils.isAuthenticated(user)) {
                redirectTo(cs.get("authTarget"), request);
            } else {
                redirectTo(cs.get("unauthTarget"), request);
            }
        } finally {
            resetLoggingContext();
        }
        return new StringRepresentation("");
    }

    /**
     * Joins the query with & when the target already has a ?, else with ?: target /login?lang=en
     * and query a=1 give /login?lang=en&a=1. A blank or unencodable query leaves the target
     * unchanged.
     */
    private void redirectTo(String redirectURI, Request request) {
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
    }

    /**
     * Returns null when encoding fails, which redirectTo treats like an empty query.
     */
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
