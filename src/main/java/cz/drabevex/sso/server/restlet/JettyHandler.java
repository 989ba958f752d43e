/*
 * Jetty handler that passes each incoming HTTP request into the Restlet engine. handle wraps the
 * request's channel in a JettyServerCall bound to the Restlet server, has the HttpServerHelper
 * process it, and then marks the Jetty request as handled so that Jetty stops looking for further
 * handlers.
 */
package cz.drabevex.sso.server.restlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.restlet.Server;
import org.restlet.engine.adapter.HttpServerHelper;
import org.restlet.ext.jetty.internal.JettyServerCall;

public class JettyHandler extends AbstractHandler {

	private final HttpServerHelper helper;
	private Server restletServer;

	public JettyHandler(HttpServerHelper helper, Server restletServer, boolean secure) {
		this.helper = helper;
		this.restletServer = restletServer;
	}

	@Override
	protected void doStart() throws Exception {
		super.doStart();
	}

	@Override
	protected void doStop() throws Exception {
		super.doStop();
	}

	@Override
	public void handle(String target, org.eclipse.jetty.server.Request jettyRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		final HttpChannel channel = jettyRequest.getHttpChannel();
		// Uses the servlet request directly when it is already Jetty's Request type, otherwise the
		// channel's request; whichever one is chosen is flagged as handled at the end.
		final org.eclipse.jetty.server.Request baseRequest = (request instanceof org.eclipse.jetty.server.Request) ? (org.eclipse.jetty.server.Request) request : channel.getRequest();

		final JettyServerCall call = new JettyServerCall(restletServer, channel);

		// Call the Restlet Engine
		helper.handle(call);

		// Runs only after helper.handle returns; if that call throws, the request is not marked as
		// handled here.
		baseRequest.setHandled(true);
	}

}
