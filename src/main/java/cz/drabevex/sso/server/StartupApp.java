/*
 * Placeholder Restlet application that answers every request with a "starting" message. Its router
 * sends all paths to a single default Restlet. Clients preferring JSON get the shared errorJSON
 * body; all others get a small HTML page that reloads itself after one second. Every reply carries
 * status 404.
 */
package cz.drabevex.sso.server;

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

public class StartupApp extends Application {

    private static final Logger log = LoggerFactory.getLogger(StartupApp.class);

    @Override
    public Restlet createInboundRoot() {
        final Router router = new Router(getContext());

        final Logger logger = log;
        router.attachDefault(new Restlet(getContext()) {
            @Override
            public void handle(Request request, Response response) {
                String errorMessage = "KeyShield SSO is starting...";
                // Logs the request's host identifier, taken from its resource reference, at warn
                // level on each rejected request.
                logger.warn(request.getResourceRef().getHostIdentifier()
                        + " Unable to process request! startup in progress...");

                MediaType mediaType = KShieldStatusService.getPreferredMediaType(request);
                if (mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
                    response.setEntity(KShieldStatusService.errorJSON("KeyShield SSO is starting..."));

                } else {
                    // The meta refresh with content 1 makes browsers retry the same URL every
                    // second.
                    response.setEntity(new StringRepresentation(
                            "<head><meta http-equiv='refresh' content='1'><title>KeyShield SSO</title></head>"
                                    + "<body>KeyShield SSO is starting...</body>",
                            MediaType.TEXT_HTML));
                }
                // Set after the entity on both paths, so JSON and HTML replies share the same 404
                // status.
                response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            }
        });

        return router;
    }
}
