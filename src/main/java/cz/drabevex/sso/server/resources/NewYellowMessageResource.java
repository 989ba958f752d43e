/*
 * Handles a POST of a YellowMessage by passing it to the yellow-message service, which is found
 * through KeyShieldServiceLocator, and answers with a JSON map whose single key "msg" holds the
 * messages collected during the call. A stopping server, a null message or an exception from the
 * service each set a 500 status with a short reason, but the JSON body is returned in every case.
 * The logging context is set on entry and reset in a finally block, so it is cleared even when
 * building the response throws.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.server.KShieldApplication;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.YellowMessage;

import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST yellow messages via api.
 * 
 */
public class NewYellowMessageResource extends APIResource {
    
    private final static Logger log = LoggerFactory.getLogger(NewYellowMessageResource.class);
    private final static ObjectMapper objectMapper;
    
    static {
        objectMapper = new ObjectMapper();
    }
    
    @Post
    public Representation yellowMessage(YellowMessage ym) {
        try {
            setLoggingContext();
            
            Map<String, Object> resp = new TreeMap<String, Object>();
            // Collects errors from the service call and from the catch block below; it is
            // serialized into the response even when empty.
            Messages msg = new Messages();
            
            try {
                KShieldApplication server = KeyShieldServiceLocator.getInstance().getServer();
                // While the server is stopping, nothing is sent and only the status changes, so
                // the client still receives a body with an empty message list.
                if (server.isStopping()) {
                    getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "restart in progress");
                }
                else if (ym != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("processing yellow message: " + ym);
                    }
                    KeyShieldServiceLocator.getInstance().getYellowMessageService().send(ym, msg);
                }                
                else {
                    getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "invalid message");
                }
            }
            catch (Exception e) {
                // Exceptions are not rethrown: the error text goes into the response messages and
                // the full stack trace goes only to the log.
                getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "service error");
                msg.addError(e.getMessage());
                log.error("error processing message " + ym, e);
            }
            
            resp.put("msg", msg.getMessages());
            
            return new JacksonRepresentation<Object>(resp);
        }
        finally {
            resetLoggingContext();
        }
    }
}
