/*
 * Restlet application that catches requests for host names not bound to any web interface. Its
 * router's default route answers every such request with 404 and logs a warning naming the host
 * and where to add it. The error is returned as JSON or as a small HTML page, depending on the
 * client's preferred media type.
 */
package cz.drabevex.sso.server;

import org.apache.commons.lang.StringEscapeUtils;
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
 * Trap for matching unset host names. Produce nice error message for user.
 *
 */
public class FallbackApp extends Application {

    private final static Logger log = LoggerFactory.getLogger(FallbackApp.class);

    @Override
    public Restlet createInboundRoot() {
        Router router = new Router(getContext());
        // The anonymous Restlet below logs through this local alias of the class logger.
        final Logger logger = log;
        router.attachDefault(new Restlet(getContext()) {
            @Override
            public void handle(Request request, Response response) {
                String hostname = request.getResourceRef().getHostDomain();
                String errorMessage = "Hostname '" + hostname
                        + "' is not assigned to any web interface!";
                logger.warn(request.getResourceRef().getHostIdentifier()
                        + " Unable to process request! - " + errorMessage
                        + " To resolve this issue, you may add '" + hostname
                        + "'+ in Configuration -> General -> Web interface -> Hostnames");
                MediaType mediaType = KShieldStatusService.getPreferredMediaType(request);
                // JSON is chosen when the preferred type is compatible with application/json.
                // Anything else gets HTML, where the request-derived hostname is escaped before
                // being embedded.
                if (mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
                    response.setEntity(KShieldStatusService.errorJSON(errorMessage));
                } else {
                    response.setEntity(new StringRepresentation(
                            "<head><title>KeyShield SSO</title></head><body>Error: " + StringEscapeUtils.escapeHtml(errorMessage)
                            + "</body>", MediaType.TEXT_HTML));
                }
                // Both branches end here, so every fallback response carries 404.
                response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            }
        });
        return router;
    }

}
