/*
 * Restlet server for one protocol, host and port, whose helper Restlet creates from the class name
 * passed to the parent constructor. It also collects WebSocket handler classes, and
 * getWebSocketHandlers exposes them as the live list.
 */
package cz.drabevex.sso.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Server;
import org.restlet.data.Protocol;

public class JettyServer extends Server {

	private final List<Class<? extends Object>> webSocketHandlers = new ArrayList<>();

	public JettyServer(Context context, Protocol protocol, String host, int port, Component component) {
		super(context, Arrays.asList(protocol), host, port, component, "cz.drabevex.sso.server.JettyServerHelper");
	}

	/**
	 * Duplicates are kept, and the order of addition is preserved.
	 */
	public void add(Class<? extends Object> webSocketHandler) {
		this.webSocketHandlers.add(webSocketHandler);
	}

	@Override
	public synchronized void start() throws Exception {
		super.start();
	}

	public List<Class<? extends Object>> getWebSocketHandlers() {
		return webSocketHandlers;
	}

}
