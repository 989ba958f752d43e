/*
 * Answers every request while the server starts up. A router whose only route is a default handler
 * replies with a startup notice. The notice is sent as JSON when the client prefers JSON, and
 * otherwise as an HTML page that reloads itself. Both forms carry status 404.
 */
package cz.drabevex.sso.server.restlet;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;
import org.restlet.routing.Router;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restlet application answering all requests while the server is starting.
 */
public class StartupApp extends Application {

	/** logger */
	static final Logger log = LoggerFactory.getLogger(StartupApp.class);

	/**
	 * HTML fragment: an inline GIF embedded as a data URI, followed by text. It is also put into
	 * the JSON error, so JSON clients receive markup too.
	 */
	private static final String STARTUP_MSG = "<img width=\"16\" height=\"11\" title=\"\" alt=\"\" src=\"data:image/gif;base64,R0lGODlhEAALAPQAAP///wAAANra2tDQ0Orq6gYGBgAAAC4uLoKCgmBgYLq6uiIiIkpKSoqKimRkZL6+viYmJgQEBE5OTubm5tjY2PT09Dg4ONzc3PLy8ra2tqCgoMrKyu7u7gAAAAAAAAAAACH/C05FVFNDQVBFMi4wAwEAAAAh/hpDcmVhdGVkIHdpdGggYWpheGxvYWQuaW5mbwAh+QQJCwAAACwAAAAAEAALAAAFLSAgjmRpnqSgCuLKAq5AEIM4zDVw03ve27ifDgfkEYe04kDIDC5zrtYKRa2WQgAh+QQJCwAAACwAAAAAEAALAAAFJGBhGAVgnqhpHIeRvsDawqns0qeN5+y967tYLyicBYE7EYkYAgAh+QQJCwAAACwAAAAAEAALAAAFNiAgjothLOOIJAkiGgxjpGKiKMkbz7SN6zIawJcDwIK9W/HISxGBzdHTuBNOmcJVCyoUlk7CEAAh+QQJCwAAACwAAAAAEAALAAAFNSAgjqQIRRFUAo3jNGIkSdHqPI8Tz3V55zuaDacDyIQ+YrBH+hWPzJFzOQQaeavWi7oqnVIhACH5BAkLAAAALAAAAAAQAAsAAAUyICCOZGme1rJY5kRRk7hI0mJSVUXJtF3iOl7tltsBZsNfUegjAY3I5sgFY55KqdX1GgIAIfkECQsAAAAsAAAAABAACwAABTcgII5kaZ4kcV2EqLJipmnZhWGXaOOitm2aXQ4g7P2Ct2ER4AMul00kj5g0Al8tADY2y6C+4FIIACH5BAkLAAAALAAAAAAQAAsAAAUvICCOZGme5ERRk6iy7qpyHCVStA3gNa/7txxwlwv2isSacYUc+l4tADQGQ1mvpBAAIfkECQsAAAAsAAAAABAACwAABS8gII5kaZ7kRFGTqLLuqnIcJVK0DeA1r/u3HHCXC/aKxJpxhRz6Xi0ANAZDWa+kEAA7AAAAAAAAAAAA\" /> KeyShield SSO is starting...";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Restlet createInboundRoot() {
		// Only a default route is attached, so every path reaches the same handler.
		final Router router = new Router(getContext());
		// Catch-all router
		router.attachDefault(new Restlet(getContext()) {
			@Override
			public void handle(Request request, Response response) {
				if (log.isDebugEnabled()) {
					log.debug(request.getResourceRef().getHostIdentifier() + " Unable to process request! startup in progress...");
				}
				// Return HTML or JSON depending on the preferred media type
				MediaType mediaType = KShieldStatusService.getPreferredMediaType(request);
				// Any type compatible with application/json gets the JSON error; every other type,
				// HTML included, falls to the page branch.
				if (mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
					response.setEntity(KShieldStatusService.errorJSON(STARTUP_MSG));
				} else {
					// The one-second meta refresh makes a browser request the page again each
					// second until a different answer comes back.
					response.setEntity(new StringRepresentation("<head><meta http-equiv='refresh' content='1'><title>KeyShield SSO</title></head><body>" + STARTUP_MSG + "</body>",
							MediaType.TEXT_HTML));
				}
				// Set after either branch, so clients get an error status whichever format was
				// chosen.
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		});
		return router;
	}
}
