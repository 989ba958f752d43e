/*
 * Jetty WebSocket endpoint that logs close, error, connect and text-message events at debug level.
 * It greets each new connection with a fixed text. It keeps no state, and incoming messages are
 * only logged, never answered.
 */
package cz.drabevex.sso.server;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSocket
public class TestWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(TestWebSocketHandler.class);

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        if (log.isDebugEnabled()) {
            log.debug("Close: statusCode=" + statusCode + ", reason=" + reason);
        }
    }

    @OnWebSocketError
    public void onError(Throwable t) {
        if (log.isDebugEnabled()) {
            log.debug("Error: " + t.getMessage(), t);
        }
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        if (log.isDebugEnabled()) {
            // Only the IP part of the peer's socket address is logged.
            log.debug("Connect: " + session.getRemoteAddress().getAddress());
        }
        // A failed greeting is only logged at debug; the handler does not close the session
        // itself.
        try {
            session.getRemote().sendString("It's alive!");

        } catch (IOException ex) {
            if (log.isDebugEnabled()) {
                log.debug("send failed", ex);
            }
        }
    }

    @OnWebSocketMessage
    public void onMessage(String message) {
        if (log.isDebugEnabled()) {
            log.debug("Message: " + message);
        }
    }
}
