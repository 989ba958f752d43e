/*
 * Restlet application whose router sends every request to one default handler that rejects it with
 * 404. The handler names the requested host in its message, logs a configuration hint at debug
 * level, and answers in JSON or HTML according to the media type that
 * KShieldStatusService.getPreferredMediaType returns. The HTML variant passes the message through
 * escapeHtml, because the hostname comes from the request.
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

public class FallbackApp extends Application {

	private static final Logger log = LoggerFactory.getLogger(FallbackApp.class);

	@Override
	public Restlet createInboundRoot() {

		final Logger logger = log;

		Router router = new Router(getContext());

		// answers every request for a hostname that has no web interface assigned
		router.attachDefault(new Restlet(getContext()) {
			@Override
			public void handle(Request request, Response response) {

				String hostname = request.getResourceRef().getHostDomain();
				String errorMessage = "Hostname '" + hostname + "' is not assigned to any web interface!";

				if (logger.isDebugEnabled()) {
					logger.debug(request.getResourceRef().getHostIdentifier() + " Unable to process request! - " + errorMessage + " To resolve this issue, you may add '" + hostname + "'+ in Configuration -> General -> Web interface -> Hostnames");
				}

				final MediaType mediaType = KShieldStatusService.getPreferredMediaType(request);
				if (mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
					response.setEntity(KShieldStatusService.errorJSON(errorMessage));
				} else {
					response.setEntity(new StringRepresentation("<head><title>KeyShield SSO</title></head><body>Error: " + escapeHtml(errorMessage) + "</body>", MediaType.TEXT_HTML));
				}
				// Set after the entity and applies to both the JSON and the HTML variant.
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}

		});
		return router;
	}

	/**
	 * Ampersands are replaced first so that the entities added by the later replacements are not
	 * escaped twice, e.g. a<b becomes a&lt;b, not a&amp;lt;b.
	 */
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
