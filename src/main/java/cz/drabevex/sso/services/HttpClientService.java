/*
 * Sends HTTP GET notifications to a configured URL when SSO login, logout or hardware-token events
 * arrive for a client IP address. Monitor callbacks push the IP into an SSONotificationService
 * that is given this instance as its processor, and process turns each event string into a request
 * on a pooled asynchronous client. A semaphore sized by maxRequests caps outstanding requests:
 * process takes a permit and the completed, failed and cancelled handlers give it back. Failed
 * requests wait retryDelay seconds and are queued again. start must run before events are
 * processed, and stop shuts the queue before closing the client.
 */
package cz.drabevex.sso.services;

import cz.drabevex.libs.config.ConfigSection;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.CodingErrorAction;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.ManagedNHttpClientConnectionFactory;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.ManagedNHttpClientConnection;
import org.apache.http.nio.conn.NHttpConnectionFactory;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client notification service.
 * 
 * Notifications are sent via HttpAsyncClient; a semaphore limits the number
 * of concurrently open requests.
 */
public class HttpClientService implements SSOMonitor, SSONotificationProcessor {

    private static final Logger log = LoggerFactory.getLogger(HttpClientService.class);

    /**
     * Built once in the constructor, started by start and closed by stop.
     */
    private final CloseableHttpAsyncClient client;

    /**
     * Service instance identifier.
     */
    private final String id;

    /**
     * Notification URI base (without the event query string).
     */
    private final URI baseUri;

    /**
     * Max concurrent request.
     */
    private final int maxConcurrentRequests;

    /**
     * Seconds; converted to milliseconds as the I/O reactor connect timeout.
     */
    private final int connectTimeout;

    /**
     * Seconds; converted to milliseconds as the socket read timeout.
     */
    private final int connectionTimeout;

    /**
     * Seconds that onFailed sleeps before re-queuing an event.
     */
    private final int retryDelay;

    /**
     * Semaphore to manage the client OPEN requests level.
     */
    private final Semaphore readySemaphore;

    /**
     * Chooses which monitor events queue a notification; logouts are queued whatever the filter.
     */
    private final SSONotificationFilter filter;

    /**
     * Receives queued IP addresses and hands them back to process.
     */
    SSONotificationService notificationService;

    // statistics

    private final AtomicLong failed = new AtomicLong();
    /**
     * Counters are bumped only after the permit is released, so they count finished requests.
     */
    private final AtomicLong cancelled = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();

    public HttpClientService(ConfigSection cs) throws KeyManagementException, IOReactorException, NoSuchAlgorithmException, KeyStoreException, URISyntaxException {
        // id must be set before getName is used below by the notification service and debug
        // logging.
        this.id = cs.getInstanceID();
        this.baseUri = new URI(cs.get("url"));

        // initial config
        this.connectTimeout = cs.getInt("connectTimeout");
        this.connectionTimeout = cs.getInt("connectionTimeout");
        this.maxConcurrentRequests = cs.getInt("maxRequests");
        this.retryDelay = cs.getInt("retryDelay");
        // A missing notificationFilter key falls back to LOGIN; a name that is not an enum
        // constant makes valueOf throw IllegalArgumentException.
        String filterName = cs.get("notificationFilter");
        if (filterName == null) {
            filterName = SSONotificationFilter.LOGIN.name();
        }
        this.filter = SSONotificationFilter.valueOf(filterName);
        // One permit per allowed in-flight request, e.g. maxRequests 10 allows ten requests
        // awaiting a callback.
        this.readySemaphore = new Semaphore(maxConcurrentRequests);

        this.notificationService = new SSONotificationService(getName(), this, log);

        this.client = createHttpClient();
    }

    private CloseableHttpAsyncClient createHttpClient() throws IOReactorException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

        // prepare

        NHttpConnectionFactory<ManagedNHttpClientConnection> connFactory = new ManagedNHttpClientConnectionFactory();
        // The JVM default TLS setup is used for https targets.
        SSLContext sslcontext = SSLContexts.createDefault();
        // Only http and https are registered; http runs without a session strategy, https runs
        // over TLS.
        Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder.<SchemeIOSessionStrategy> create()
                .register("http", NoopIOSessionStrategy.INSTANCE)
                .register("https", new SSLIOSessionStrategy(sslcontext)).build();
        // Uses at least one I/O thread per request slot, e.g. 4 CPUs and maxRequests 10 give 10
        // threads; a timeout of 5 becomes 5000 ms.
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setIoThreadCount(Math.max(Runtime.getRuntime().availableProcessors(), maxConcurrentRequests))
                .setConnectTimeout(connectTimeout * 1000)
                .setSoTimeout(connectionTimeout * 1000)
                .build();
        ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);
        PoolingNHttpClientConnectionManager connManager = new PoolingNHttpClientConnectionManager(ioReactor, connFactory, sessionStrategyRegistry);

        // connection config

        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setMalformedInputAction(CodingErrorAction.IGNORE)
                .setUnmappableInputAction(CodingErrorAction.IGNORE)
                .setCharset(Consts.UTF_8)
                .build();
        // Bytes that are invalid or cannot be mapped in UTF-8 are dropped rather than raising
        // decoding errors.
        connManager.setDefaultConnectionConfig(connectionConfig);
        // With maxRequests 10 the pool allows 20 connections in total and 10 per host; every
        // request goes to the host in baseUri, so the per-route limit matches the semaphore.
        connManager.setMaxTotal(maxConcurrentRequests * 2);
        connManager.setDefaultMaxPerRoute(maxConcurrentRequests);

        // context

        CookieStore cookieStore = new BasicCookieStore();
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        // request config

        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setExpectContinueEnabled(true)
                .setTargetPreferredAuthSchemes(Arrays.asList("NTLM", "Digest"))
                .setProxyPreferredAuthSchemes(Arrays.asList("Basic"))
                .build();

        // build client

        CloseableHttpAsyncClient httpclient = HttpAsyncClients.custom()
                .setConnectionManager(connManager)
                .setDefaultCookieStore(cookieStore)
                .setDefaultCredentialsProvider(credentialsProvider)
                .setSSLContext(sslcontext)
                .setDefaultRequestConfig(defaultRequestConfig)
                .build();

        if (log.isDebugEnabled()) {
            debug("http client initialized");
        }
        
        return httpclient;
    }

    /**
     * The client is started first so that events the notification service processes find a running
     * client.
     */
    public void start() {
        if (log.isDebugEnabled()) {
            debug("starting request thread");
        }
        client.start();
        notificationService.start();
    }

    /**
     * Waits up to 10 seconds for a free slot; false means no slot was free and no request was
     * sent, true means a request was handed to the client, not that it was delivered.
     */
    public boolean process(final String evt) throws InterruptedException {
        boolean ret = false;

        if (readySemaphore.tryAcquire(10, TimeUnit.SECONDS)) {

            // The "stop" event sends no request and reports success.
            if ("stop".equals(evt)) {
                return true;
            }

            HttpClientService cs = this;
            final String evtUrl;
            if ("start".equals(evt)) {
                evtUrl = baseUri.toString() + (baseUri.getQuery() == null ? "?" : "&") + "event=" + evt;
            }
            else {
                evtUrl = baseUri.toString() + (baseUri.getQuery() == null ? "?" : "&") + "event=change&ip=" + evt;
            }
            client.execute(new HttpGet(evtUrl), new FutureCallback<HttpResponse>() {

                @Override
                public void completed(HttpResponse response) {
                    // Only status 200 counts as delivered; any other status, e.g. 302 or 500, goes
                    // through onFailed with no exception and is retried.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        cs.onCompleted(evt, response);
                    }
                    else {
                        cs.onFailed(evt, null);
                    }
                }

                @Override
                public void failed(Exception ex) {
                    cs.onFailed(evt, ex);
                }

                @Override
                public void cancelled() {
                    cs.onCancelled(evt);
                }
            });
            ret = true;
            // readySemaphore is released in the callback methods
        }
        else {
            if (log.isDebugEnabled()) {
                debug("failed to acquire http client connection slot -> wait");
            }
        }

        return ret;
    }

    /**
     * The notification service is stopped first so no further process calls reach the closed
     * client.
     */
    public void stop() {

        if (log.isDebugEnabled()) {
            debug("stopping");
        }

        notificationService.stop();

        try {
            if (log.isDebugEnabled()) {
                debug("closing http client");
            }
            client.close();
        } catch (IOException e) {
            log.warn("failed to close http client: " + e.getMessage());
        }

        if (log.isDebugEnabled()) {
            debug("stopped");
        }
    }

    @Override
    public void onAuth(UserInfo user) {
        if (filter == SSONotificationFilter.ALL || filter == SSONotificationFilter.LOGIN) {
            notificationService.queue(user.getIpAddress());
        }
    }

    @Override
    public void onLogout(UserInfo user) {
        notificationService.queue(user.getIpAddress());
    }

    @Override
    public void onKeepAlive(String ipAddress) {
        // nothing to see here, move on..
    }

    @Override
    public void onHWTokenInfoUpdated(String ipAddress) {
        if (filter == SSONotificationFilter.ALL || filter == SSONotificationFilter.HWTOKEN) {
            notificationService.queue(ipAddress);
        }
    }
    
    /**
     * Cancelled requests give back their permit but are not re-queued.
     */
    protected void onCancelled(String ipAddress) {
        if (log.isDebugEnabled()) {
            debug("notification cancelled: " + ipAddress);
        }
        readySemaphore.release();
        // statistics
        cancelled.incrementAndGet();
    }

    /**
     * Runs on the client's callback thread, which sleeps for retryDelay seconds while still
     * holding the permit, so repeated failures also slow the sending rate. An interrupt ends the
     * wait early, keeps the interrupt flag and still re-queues. The event string is re-queued
     * unchanged, so a failed "start" is retried as "start".
     */
    protected void onFailed(String ipAddress, Exception ex) {
        if (log.isDebugEnabled()) {
            debug("notification failed: " + ipAddress);
        }
        // wait before retrying
        try {
            // Delay is in milliseconds, e.g. retryDelay 30 sleeps 30000 ms.
            Thread.sleep(retryDelay * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // re-queue
        notificationService.queue(ipAddress);
        // done
        readySemaphore.release();
        // statistics
        failed.incrementAndGet();
    }

    protected void onCompleted(String ipAddress, HttpResponse response) {
        if (log.isDebugEnabled()) {
            debug("notified: " + ipAddress);
        }
        readySemaphore.release();
        // statistics
        completed.incrementAndGet();
    }

    /**
     * Returns null when the section is absent or disabled, or when construction throws a checked
     * exception. Each of those startup errors goes to alertService, and a URL that fails to parse
     * gets its own message. IOReactorException is an IOException and lands in the first branch.
     */
    public static HttpClientService configure(ConfigSection cs, AlertService alertService) {
        HttpClientService service = null;

        if (cs != null && cs.getBoolean("enabled")) {
            try {
                service = new HttpClientService(cs);
            } catch (IOException e) {
                alertService.logStartupError("httpclient", "HTTPClientService '" + cs.getInstanceID() + "' failed to start!", e); //$NON-NLS-1$
            } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                alertService.logStartupError("httpclient", "HTTPClientService '" + cs.getInstanceID() + "' failed to start!", e); //$NON-NLS-1$
            } catch (URISyntaxException e) {
                alertService.logStartupError("httpclient", "HTTPClientService '" + cs.getInstanceID() + "' failed to start - invalid URL syntax!", e); //$NON-NLS-1$
            }
        }

        return service;
    }

    public long getFailed() {
        return failed.get();
    }

    /**
     * Lets callers overwrite the counter, e.g. set it to 0 to reset statistics.
     */
    public void setFailed(long failed) {
        this.failed.set(failed);
    }

    public long getCancelled() {
        return cancelled.get();
    }

    public void setCancelled(long cancelled) {
        this.cancelled.set(cancelled);
    }

    public long getCompleted() {
        return completed.get();
    }

    public void setCompleted(long completed) {
        this.completed.set(completed);
    }

    /**
     * Prefixes messages with the instance name, e.g. "NTFY(main) - stopped".
     */
    private void debug(String msg) {
        log.debug(getName() + " - " + msg);
    }

    String getName() {
        return "NTFY(" + id + ")";
    }
}
