/*
 * Sets cache headers on outgoing responses after the request has been handled. Caching is disabled
 * for JSON and for two private path prefixes, and resources requested with stms are marked
 * long-lived.
 */
package cz.drabevex.sso.server.restlet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.routing.Filter;

public class CacheConfigFilter extends Filter {

	public CacheConfigFilter(Context ctx) {
		super(ctx);
	}

	@Override
	protected void afterHandle(Request request, Response response) {
		Representation rEnt = response.getEntity();
		if (rEnt != null) {
			MediaType responseMediaType = response.getEntity().getMediaType();
			String path = request.getResourceRef().getPath();
			// The media type is compared ignoring parameters, so "application/json; charset=UTF-8"
			// matches; dates and tag are cleared so that no validators are sent.
			if ((responseMediaType != null && responseMediaType.equals(MediaType.APPLICATION_JSON, true)) || path.startsWith("/client/") || path.startsWith("/private/logs/")) {
				response.getCacheDirectives().add(CacheDirective.noCache());
				response.getCacheDirectives().add(CacheDirective.noStore());
				response.getCacheDirectives().add(CacheDirective.mustRevalidate());
				response.getEntity().setModificationDate(null);
				response.getEntity().setExpirationDate(null);
				response.getEntity().setTag(null);
			} else {
				String recource = request.getResourceRef().getQueryAsForm().getFirstValue("stms", null);
				// resources requested with the "stms" parameter are cached long-term as immutable
				if (recource != null) {
					// 365000000 seconds is about 11.6 years; requests without stms get no cache
					// directives from this filter.
					response.getCacheDirectives().add(CacheDirective.maxAge(365000000));
					response.getCacheDirectives().add(new CacheDirective("immutable"));
				}
			}
		}
	}

}
