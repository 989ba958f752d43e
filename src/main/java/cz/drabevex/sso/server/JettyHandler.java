/*
 * Jetty handler that bridges each incoming request into Restlet. It wraps the current HTTP channel
 * in a Restlet server call, lets the helper process it, and then marks the request handled so
 * Jetty does not pass it on.
 */
package cz.drabevex.sso.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.restlet.Server;
import org.restlet.engine.adapter.HttpServerHelper;
import org.restlet.ext.jetty.internal.JettyServerCall;

public class JettyHandler extends AbstractHandler {

    private final HttpServerHelper helper;
    private Server restletServer;

    public JettyHandler(HttpServerHelper helper, Server server, boolean secure) {
        this.helper = helper;
        this.restletServer = server;
    }

    /**
     * Start and stop only delegate to the parent lifecycle.
     */
    @Override
    protected void doStart() throws Exception {
        super.doStart();
    }

    @Override
    protected void doStop() throws Exception {
        super.doStop();
    }

    @Override
    public void handle(String target, Request request, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException, ServletException {
        HttpChannel<?> channel = HttpChannel.getCurrentHttpChannel();
        // Uses the servlet request itself when it is a Jetty Request, otherwise the request of the
        // current channel.
        Request baseRequest = (servletRequest instanceof Request) ? (Request) servletRequest
                : channel.getRequest();
        this.helper.handle(new JettyServerCall(restletServer, channel));
        baseRequest.setHandled(true);
    }
}
