/*
 * Answers a GET with the pending events for one browser session, serialised to JSON by Jackson.
 * The session id comes from the route attribute session, the client is identified as browser@
 * followed by the upstream client address, and getEvents is given DEFAULT_REQUEST_TIMEOUT seconds
 * as its Duration.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.services.Event;
import cz.drabevex.sso.services.EventService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.time.Duration;
import java.util.List;

import org.restlet.Request;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class EventResource extends ServerResource {
    private final EventService eventService = KeyShieldServiceLocator.getInstance().getSSOServiceProvider().getEventService();
    /**
     * Timeout in seconds, turned into Duration.ofSeconds(5) for getEvents.
     */
    private static final long DEFAULT_REQUEST_TIMEOUT = 5L;

    
    @Get
    public Representation getEvents() {
        Request request = getRequest();
        String session = (String) request.getAttributes().get("session");
        String ip = request.getClientInfo().getUpstreamAddress();
        List<Event> events = eventService.getEvents(
                "browser@"+ip,
                session, Duration.ofSeconds(DEFAULT_REQUEST_TIMEOUT));

        // A null list still yields a Jackson representation, of a null value.
        if (events != null) {
            return new JacksonRepresentation(events);
        } else {
            return new JacksonRepresentation(null);
        }
    }
    
}
