/*
 * Response filter that runs after the wrapped resource has answered. It marks JSON entities as not
 * cacheable and strips the dates and tag a client could use to revalidate them.
 */
package cz.drabevex.libs.restlet.filter;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.routing.Filter;

/**
 * Keeps JSON responses out of client and proxy caches.
 */
public class JSONResourceCacheFilter extends Filter {

	public JSONResourceCacheFilter(Context context) {
		super(context);
	}

	@Override
	protected void afterHandle(Request request, Response response) {
		Representation entity = response.getEntity();
		// The true flag ignores media-type parameters, so "application/json; charset=UTF-8"
		// matches as well.
		if (entity != null && MediaType.APPLICATION_JSON.equals(entity.getMediaType(), true)) {
			response.getCacheDirectives().add(CacheDirective.noCache());
			response.getCacheDirectives().add(CacheDirective.noStore());
			response.getCacheDirectives().add(CacheDirective.mustRevalidate());
			// With the dates and tag cleared, no Last-Modified, Expires or ETag header goes out
			// for the entity.
			entity.setModificationDate(null);
			entity.setExpirationDate(null);
			entity.setTag(null);
		}
	}
}
