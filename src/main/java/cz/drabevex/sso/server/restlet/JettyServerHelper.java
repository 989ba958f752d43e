package cz.drabevex.sso.server.restlet;

import cz.drabevex.logging.Logging;

import java.net.BindException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;

import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.LowResourceMonitor;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.Scheduler;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.restlet.data.Protocol;
import org.restlet.engine.adapter.HttpServerHelper;
import org.restlet.engine.ssl.SslUtils;
import org.restlet.ext.jetty.internal.RestletSslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyServerHelper extends HttpServerHelper
{
    private static final Logger log = LoggerFactory.getLogger(JettyServerHelper.class);

    private volatile Server wrappedServer;

    /**
     * Constructor.
     *
     * @param server
     *            The HTTP server to help.
     */
    public JettyServerHelper(org.restlet.Server server)
    {
        super(server);
        getProtocols().add(server.getProtocols().get(0));
    }

    /**
     * Constructor.
     *
     * @param protocol
     *            The protocol.
     */
    public JettyServerHelper(Protocol protocol)
    {
        getProtocols().add(protocol);
    }

    /**
     * Creates a new HTTP connection configuration.
     *
     * @return The HTTP connection configuration.
     */
    private HttpConfiguration createConfiguration()
    {
        // HTTP Configure
        HttpConfiguration configuration = new HttpConfiguration();
        configuration.setHeaderCacheSize(getHttpHeaderCacheSize());
        configuration.setRequestHeaderSize(getHttpRequestHeaderSize());
        configuration.setResponseHeaderSize(getHttpResponseHeaderSize());
        configuration.setOutputBufferSize(getHttpOutputBufferSize());
        configuration.setSendDateHeader(false);
        configuration.setSendServerVersion(false);
        return configuration;
    }

    /**
     * Helper method for creating connector factories.
     *
     * @param protocol
     *            The protocol to use.
     * @param configuration
     *            The HTTP configuration to use.
     * @return The connector factories to use.
     */
    protected ConnectionFactory[] createConnectionFactories(Protocol protocol, HttpConfiguration configuration)
    {
        if(protocol.equals(Protocol.HTTP))
            return createHTTPConnectionFactories(configuration);
        else
            return createHTTPSConnectionFactories(configuration);
    }

    /**
     * Creates connection factories for a plain HTTP connector.
     *
     * @param configuration
     *            The HTTP configuration to use.
     * @return The HTTP connection factories.
     */
    protected ConnectionFactory[] createHTTPConnectionFactories(HttpConfiguration configuration)
    {
        HttpConnectionFactory http = new HttpConnectionFactory(configuration);
        return new ConnectionFactory[] { http };
    }

    /**
     * Creates connection factories for a SSL-enabled connector.
     *
     * @param configuration
     *            The HTTP configuration to use.
     * @return The SSL-enabled connection factories.
     */
    protected ConnectionFactory[] createHTTPSConnectionFactories(HttpConfiguration configuration)
    {
        ConnectionFactory[] result = null;
        try
        {
            // SSL context factory for HTTPS
            SslContextFactory sslContextFactory = new RestletSslContextFactory(SslUtils.getSslContextFactory(this));

            result = AbstractConnectionFactory.getFactories(sslContextFactory,
                    createHTTPConnectionFactories(configuration));
        }
        catch(Exception e)
        {
            getLogger().log(Level.WARNING, "Unable to create the Jetty SSL context factory", e);
            throw new RuntimeException("Unable to create the Jetty SSL context factory", e);
        }
        return result;
    }

    /**
     * Creates a connector
     *
     * @param protocol
     *            The protocol of the connector.
     * @param server
     *            The Jetty server the connector belongs to.
     * @return The newly created connector.
     */
    private Connector createConnector(Protocol protocol, Server server)
    {
        HttpConfiguration configuration = createConfiguration();
        ConnectionFactory[] connectionFactories = createConnectionFactories(protocol, configuration);

        int acceptors = getConnectorAcceptors();
        int selectors = getConnectorSelectors();

        Executor executor = getConnectorExecutor(); // if null, uses server's
        Scheduler scheduler = getConnectorScheduler(); // if null, creates own
        ByteBufferPool byteBufferPool = getConnectorByteBufferPool(); // if null, creates own

        ServerConnector connector = new ServerConnector(server, executor, scheduler, byteBufferPool, acceptors, selectors,
                connectionFactories);

        String address = getHelped().getAddress();
        int port = getHelped().getPort();

        if(address != null)
        {
            connector.setHost(address);
        }
        connector.setPort(port);
        connector.setAcceptQueueSize(getConnectorAcceptQueueSize());
        connector.setIdleTimeout(getConnectorIdleTimeout());
        connector.setSoLingerTime(getConnectorSoLingerTime()); // disabled
        connector.setStopTimeout(getConnectorStopTimeout());
        connector.setReuseAddress(true);

        connector.setName(protocol.getSchemeName() + "://" + address + ":" + Integer.toString(port));

        return connector;
    }

    /**
     * Creates a server low resource monitor.
     *
     * @param server
     *            the server to monitor
     * @return The newly created server low resource monitor.
     */
    private LowResourceMonitor createLowResourceMonitor(Server server)
    {
        int period = getLowResourceMonitorPeriod();
        if(period > 0)
        {
            LowResourceMonitor lowResourceMonitor = new LowResourceMonitor(server);
            lowResourceMonitor.setMonitoredConnectors(Arrays.asList(server.getConnectors()));
            lowResourceMonitor.setPeriod(period); // ms
            lowResourceMonitor.setMonitorThreads(getLowResourceMonitorThreads());

            lowResourceMonitor.setMaxMemory(getLowResourceMonitorMaxMemory());
            lowResourceMonitor.setMaxConnections(getLowResourceMonitorMaxConnections());

            lowResourceMonitor.setLowResourcesIdleTimeout(getLowResourceMonitorIdleTimeout());
            lowResourceMonitor.setStopTimeout(getLowResourceMonitorStopTimeout()); // stop timeout
            server.addBean(lowResourceMonitor);
            return lowResourceMonitor;
        }

        return null;
    }

    /**
     * Creates the wrapped Jetty server.
     *
     * @return The wrapped Jetty server.
     */
    private Server createServer()
    {
        ThreadPool threadPool = createThreadPool();
        final Server server = new Server(threadPool);
        final JettyServer restletServer = (JettyServer) this.getHelped();

        HandlerList handlers = new HandlerList();

        // WebSocket handler
        handlers.addHandler(new WebSocketHandler()
        {
            @Override
            public void configure(WebSocketServletFactory factory)
            {
                List<Class<? extends Object>> wsh = restletServer.getWebSocketHandlers();
                for(Class<? extends Object> h : wsh)
                {
                    factory.register(h);
                }
            }
        });

        // HTTP handler
        handlers.addHandler(new JettyHandler(this, restletServer, false));

        server.setHandler(handlers);

        Connector connector = createConnector(restletServer.getProtocols().get(0), server);

        server.addConnector(connector);

        createLowResourceMonitor(server);

        return server;
    }

    /**
     * Creates the thread pool that services requests.
     *
     * @return The thread pool that services requests.
     */
    private ThreadPool createThreadPool()
    {
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMinThreads(getThreadPoolMinThreads());
        threadPool.setMaxThreads(getThreadPoolMaxThreads());
        threadPool.setThreadsPriority(getThreadPoolThreadsPriority());
        threadPool.setIdleTimeout(getThreadPoolIdleTimeout());
        threadPool.setStopTimeout(getThreadPoolStopTimeout());
        return threadPool;
    }

    /**
     * Returns the number of acceptor threads to use, or {@code -1} to let
     * Jetty decide the number.
     *
     * @return The number of acceptor threads to use.
     */
    public int getConnectorAcceptors()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.acceptors", "-1"));
    }

    /**
     * Returns the size of the server socket accept queue.
     *
     * @return The size of the server socket accept queue.
     */
    public int getConnectorAcceptQueueSize()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.acceptQueueSize", "0"));
    }

    /**
     *
     * @return the ByteBufferPool to use, may be null to use a default instance
     */
    public ByteBufferPool getConnectorByteBufferPool()
    {
        return null;
    }

    /**
     *
     * @return the Executor to use in the connector, may be null to use the
     *         server's Executor
     */
    public Executor getConnectorExecutor()
    {
        return null;
    }

    /**
     * Returns the max idle time in ms for a connection.
     *
     * @return The max idle time in ms
     */
    public int getConnectorIdleTimeout()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.idleTimeout", "30000"));
    }

    /**
     *
     * @return the Scheduler to use in the connectors, may be null to allow
     *         each connector to use its default scheduler
     */
    public Scheduler getConnectorScheduler()
    {
        return null;
    }

    /**
     * Returns the number of selector threads, or <code>-1</code> to use the
     * implementation default value. In this case, the default number of
     * selectors threads is equals to the number of processors available where
     * the server runs.
     *
     * @return The number of selector threads.
     */
    public int getConnectorSelectors()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.selectors", "-1"));
    }

    /**
     * Returns the SO_LINGER time (see Socket#setSoLinger(boolean, int)).
     *
     * @return The linger time or -1 to disable.
     */
    public int getConnectorSoLingerTime()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.soLingerTime", "-1"));
    }

    /**
     * Timeout in millis to wait for a clean connector shutdown
     *
     * @return the connector stop timeout
     */
    public int getConnectorStopTimeout()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.stopTimeout", "30000"));
    }

    /**
     * Returns the capacity of the HTTP header cache.
     *
     * @return The capacity of the HTTP header cache.
     */
    public int getHttpHeaderCacheSize()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("http.headerCacheSize", "512"));
    }

    /**
     * Returns the size in bytes of the output buffer used to aggregate HTTP
     * response.
     *
     * @return The size in bytes of the output buffer used to aggregate HTTP
     *         response.
     */
    public int getHttpOutputBufferSize()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("http.outputBufferSize", "32768"));
    }

    /**
     *
     * @return the max number of bytes of the HTTP request header
     */
    public int getHttpRequestHeaderSize()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("http.requestHeaderSize", "8192"));
    }

    /**
     *
     * @return the max number of bytes of the HTTP response header
     */
    public int getHttpResponseHeaderSize()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("http.responseHeaderSize", "8192"));
    }

    /**
     * @return the max idle time in ms for a lowResource
     */
    public int getLowResourceMonitorIdleTimeout()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("lowResource.idleTimeout", "1000"));
    }

    /**
     * @return the max number of connections for a lowResource
     */
    public int getLowResourceMonitorMaxConnections()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("lowResource.maxConnections", "0"));
    }

    /**
     * @return a maximum memory above which the server goes in lowResources
     */
    public long getLowResourceMonitorMaxMemory()
    {
        return Long.parseLong(getHelpedParameters().getFirstValue("lowResource.maxMemory", "0"));
    }

    /**
     * Returns the period in ms to check for lowResources.
     *
     * @return The period in ms to check for lowResources, or a non-positive
     *         value if disabled.
     */
    public int getLowResourceMonitorPeriod()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("lowResource.period", "1000"));
    }

    /**
     * @return Timeout in ms to wait for a clean monitor shutdown.
     */
    public long getLowResourceMonitorStopTimeout()
    {
        return Long.parseLong(getHelpedParameters().getFirstValue("lowResource.stopTimeout", "30000"));
    }

    /**
     * @return true if the monitor thread is enabled
     */
    public boolean getLowResourceMonitorThreads()
    {
        return Boolean.parseBoolean(getHelpedParameters().getFirstValue("lowResource.threads", "true"));
    }

    /**
     *
     * @return the pushStrategy name to use
     */
    public String getSpdyPushStrategy()
    {
        return getHelpedParameters().getFirstValue("spdy.pushStrategy");
    }

    /**
     * Returns the default spdy version to use.
     *
     * @return The default spdy version to use
     */
    public int getSpdyVersion()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("spdy.version", "0"));
    }

    /**
     * Returns the number of idle milliseconds per thread after which it is
     * stopped.
     *
     * @return The number of idle milliseconds per thread after which it is
     *         stopped.
     */
    public int getThreadPoolIdleTimeout()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("threadPool.idleTimeout", "60000"));
    }

    /**
     * Returns the maximum number of threads in the pool.
     *
     * @return The maximum number of threads in the pool.
     */
    public int getThreadPoolMaxThreads()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("threadPool.maxThreads", "200"));
    }

    /**
     * Returns the minimum number of threads in the pool.
     *
     * @return The minimum number of threads in the pool.
     */
    public int getThreadPoolMinThreads()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("threadPool.minThreads", "8"));
    }

    /**
     * Returns the maximum time in milli seconds to wait for the pool to stop.
     *
     * @return The maximum time in milli seconds to wait for the pool to stop.
     */
    public long getThreadPoolStopTimeout()
    {
        return Long.parseLong(getHelpedParameters().getFirstValue("threadPool.stopTimeout", "5000"));
    }

    /**
     * Returns the priority of all the threads of the pool.
     *
     * @return The priority of all the threads of the pool.
     */
    public int getThreadPoolThreadsPriority()
    {
        return Integer.parseInt(getHelpedParameters().getFirstValue("threadPool.threadsPriority", String.valueOf(Thread.NORM_PRIORITY)));
    }

    private static boolean initialStart = true;

    /**
     * Returns the wrapped Jetty server. If not yet created, it creates the
     * server.
     *
     * @return The wrapped Jetty server.
     */
    protected Server getWrappedServer()
    {
        if(this.wrappedServer == null)
        {
            this.wrappedServer = createServer();
        }

        return wrappedServer;
    }

    /**
     * Sets the wrapped Jetty server.
     *
     * @param wrappedServer
     *            The wrapped Jetty server.
     */
    protected void setWrappedServer(Server wrappedServer)
    {
        this.wrappedServer = wrappedServer;
    }

    @Override
    public void start() throws Exception
    {
        super.start();

        Server server = getWrappedServer();
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];

        getLogger().info("Starting the Jetty " + getProtocols() + " server on port " + getHelped().getPort());

        int retryCount = 1;
        int retryDelay = 3;
        // the very first start keeps retrying a failed bind for longer
        if (initialStart) {
            initialStart = false;
            retryCount = 30;
        }
        do {
            try {
                server.start();
                Logging.setImportantLoggingContext();
                if (server.isStarted()) {
                    log.info(connector.getName() + " started");
                }
            } catch (Exception e) {
                log.error(connector.getName() + " failed to start", e);
                server.stop();
                if (--retryCount > 0 && e.getCause() instanceof BindException) {
                    log.info("failed to bind to " + connector.getHost() + " will try to start again after "+retryDelay+"s (" + retryCount + " retries remaining)");
                    try {
                        Thread.sleep(retryDelay * 1000);
                    } catch (InterruptedException ignore) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
                throw e;
            } finally {
                Logging.resetImportantLoggingContext();
            }
            break;
        } while (retryCount > 0);

        setEphemeralPort(connector.getLocalPort());
    }

    @Override
    public void stop() throws Exception
    {
        getLogger().info("Stopping the Jetty " + getProtocols() + " server on port " + getHelped().getPort());
        getWrappedServer().setStopTimeout(5000);
        getWrappedServer().stop();
        getWrappedServer().join();
        getWrappedServer().destroy();
        setWrappedServer(null);
        // short pause after the server has been destroyed
        Thread.sleep(500);
    }
}
