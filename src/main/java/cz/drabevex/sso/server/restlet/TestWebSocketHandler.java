/*
 * Jetty annotated WebSocket endpoint that keeps no state. It logs close, error, connect and
 * incoming text events at debug level. On connect it sends one fixed greeting to the client, and
 * received messages are never answered.
 */
package cz.drabevex.sso.server.restlet;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test websocket handler implementation.
 * 
 */
@WebSocket
public class TestWebSocketHandler {

	/** logger */
	private final static Logger log = LoggerFactory.getLogger(TestWebSocketHandler.class);

	/**
	 * Handles close events
	 *
	 * @param statusCode
	 * @param reason
	 */
	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		if (log.isDebugEnabled()) {
			log.debug("Close: statusCode=" + statusCode + ", reason=" + reason);
		}
	}

	/**
	 * Handles error events
	 *
	 * @param t
	 */
	@OnWebSocketError
	public void onError(Throwable t) {
		if (log.isDebugEnabled()) {
			// Passing the throwable as the last argument logs its stack trace, not only the
			// message.
			log.debug("Error: " + t.getMessage(), t);
		}
	}

	/**
	 * Handles connect event
	 *
	 * @param session
	 */
	@OnWebSocketConnect
	public void onConnect(Session session) {
		if (log.isDebugEnabled()) {
			// getAddress drops the port, so only the client IP is logged.
			log.debug("Connect: " + session.getRemoteAddress().getAddress());
		}
		try {
			session.getRemote().sendString("It's alive!");
		} catch (IOException e) {
			// A failed greeting is logged only at debug level and swallowed, so the connect
			// callback still returns normally.
			if (log.isDebugEnabled()) {
				log.debug("send failed", e);
			}
		}
	}

	/**
	 * Handles message event
	 *
	 * @param message
	 */
	@OnWebSocketMessage
	public void onMessage(String message) {
		if (log.isDebugEnabled()) {
			log.debug("Message: " + message);
		}
	}
}
