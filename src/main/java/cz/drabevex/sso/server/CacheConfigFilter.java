package cz.drabevex.sso.server;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.routing.Filter;

/**
 * It sets cache directive for data in responses. If response is not public
 * static data (css, js, html, fonts, ...), cache directive to no cache is set
 */
public class CacheConfigFilter extends Filter {

    public CacheConfigFilter(Context ctx) {
        super(ctx);
    }

    @Override
    protected void afterHandle(Request request, Response response) {
        Representation rEnt = response.getEntity();
        // Responses without an entity are left unchanged.
        if (rEnt != null) {
            MediaType responseMediaType = response.getEntity().getMediaType();
            String path = request.getResourceRef().getPath();

            // JSON (parameters such as charset ignored), client paths and private logs get
            // no-cache, while other responses keep their caching.
            if (responseMediaType.equals(MediaType.APPLICATION_JSON, true)
                    || path.startsWith("/client/")
                    || path.startsWith("/private/logs/")) {
                response.getCacheDirectives().add(CacheDirective.noCache());
            }
        }
    }
}
