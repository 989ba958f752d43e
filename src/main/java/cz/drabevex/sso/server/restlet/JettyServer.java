/*
 * Restlet Server for a single protocol whose connector comes from the helper class named in the
 * constructor, cz.drabevex.sso.server.restlet.JettyServerHelper. It also collects WebSocket
 * handler classes registered through add, kept in registration order; getWebSocketHandlers returns
 * that same list, not a copy.
 */
package cz.drabevex.sso.server.restlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Server;
import org.restlet.data.Protocol;

public class JettyServer extends Server {

	private final List<Class<? extends Object>> webSocketHandlers = new ArrayList<Class<? extends Object>>();

	public JettyServer(Context context, Protocol protocol, String hostname, int port, Component component) {
		super(context, Arrays.asList(protocol), hostname, port, component, "cz.drabevex.sso.server.restlet.JettyServerHelper");

	}

	public void add(Class<? extends Object> websocketHandler) {
		webSocketHandlers.add(websocketHandler);
	}

	@Override
	public synchronized void start() throws Exception {
		super.start();
	}

	public List<Class<? extends Object>> getWebSocketHandlers() {
		return webSocketHandlers;
	}

}
