/*
 * Turns SSO events into queued notifications and sends each one as an asynchronous HTTP request,
 * with a cap on how many are in flight. Event callbacks pass users through the filter and mode to
 * queue, which places IP or x-guid notifications on the notification service. process takes a
 * semaphore permit, asks the request factory for a request and hands it to the async client. The
 * permit comes back either in process, when nothing was sent, or in a completion callback, which
 * also updates metrics and counters and requeues failures after a delay.
 */
package cz.drabevex.sso.services.impl.http;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.httpasyncclient.InstrumentedNHttpClientBuilder;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.metrics.Metrics;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.Notification;
import cz.drabevex.sso.services.SSOMonitor;
import cz.drabevex.sso.services.SSONotificationFilter;
import cz.drabevex.sso.services.SSONotificationMode;
import cz.drabevex.sso.services.SSONotificationProcessor;
import cz.drabevex.sso.services.SSONotificationService;
import cz.drabevex.sso.services.UserInfo;

import java.io.IOException;
import java.nio.charset.CodingErrorAction;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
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

public abstract class HttpClientBase implements SSOMonitor, SSONotificationProcessor {
	private static final Logger log = LoggerFactory.getLogger(HttpClientBase.class);
	private final CloseableHttpAsyncClient client;
	/**
	 * Given this instance as its processor; queue feeds it, and delayProcessing is asked to hold
	 * off for retryDelay seconds after failures.
	 */
	SSONotificationService notificationService;
	protected final String id;
	/**
	 * Sizes the permit semaphore, the I/O thread count and the connection pool limits.
	 */
	private final int maxConcurrentRequests;
	private final int connectTimeout;
	/**
	 * socket connection timeout in seconds
	 */
	private final int connectionTimeout;
	/**
	 * Seconds to hold off further processing after a failure; multiplied by 1000 where it is used.
	 */
	private final int retryDelay;

	/**
	 * One permit per request allowed in flight; acquired in process and released when the request
	 * ends or when nothing was sent.
	 */
	private final Semaphore readySemaphore;
	/**
	 * Defaults are set in the constructor to LOGIN and IP; both are protected and non-final, so
	 * subclasses may replace them.
	 */
	protected SSONotificationFilter filter;
	protected SSONotificationMode mode;
	/**
	 * Outcome tallies, updated and read under this instance's lock.
	 */
	private long failed;
	private long cancelled;
	private long completed;
	protected final HttpRequestFactory requestFactory;
	private final Meter requests;
	private final Counter req_failed;
	private final Counter req_completed;

	public HttpClientBase(ConfigSection cs, HttpRequestFactory requestFactory) throws KeyManagementException, IOReactorException, NoSuchAlgorithmException, KeyStoreException {
		this.id = cs.getInstanceID();
		this.requestFactory = requestFactory;
		connectTimeout = cs.getInt("connectTimeout");
		connectionTimeout = cs.getInt("connectionTimeout");
		maxConcurrentRequests = cs.getInt("maxRequests");
		retryDelay = cs.getInt("retryDelay");
		filter = SSONotificationFilter.LOGIN;
		mode = SSONotificationMode.IP;
		readySemaphore = new Semaphore(maxConcurrentRequests);
		// getName() is called here, before any subclass constructor body runs, so its result must
		// not rely on subclass instance fields.
		notificationService = new SSONotificationService(getName(), this, log);
		client = createHttpClient();

		// Metric names embed getName(): for a name "ntfy" the meter is "httpclient.ntfy.requests"
		// and the counters add ".failed" and ".completed".
		requests = Metrics.instance().meter("httpclient." + getName() + ".requests");
		req_failed = Metrics.instance().counter("httpclient." + getName() + ".requests.failed");
		req_completed = Metrics.instance().counter("httpclient." + getName() + ".requests.completed");
	}

	private CloseableHttpAsyncClient createHttpClient() throws IOReactorException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		NHttpConnectionFactory<ManagedNHttpClientConnection> connFactory = new ManagedNHttpClientConnectionFactory();

		// Default SSL context with no custom key or trust material, shared by the https session
		// strategy and the client builder.
		SSLContext sslcontext = SSLContexts.custom()
				.build();

		Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder.<SchemeIOSessionStrategy>create()
				.register("http", NoopIOSessionStrategy.INSTANCE)
				.register("https", new SSLIOSessionStrategy(sslcontext))
				.build();

		// One I/O thread per CPU, or per allowed request if that is higher: 4 CPUs and maxRequests
		// 10 give 10 threads. Timeouts are configured in seconds, so 5 becomes 5000 ms.
		final IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
				.setIoThreadCount(Math.max(Runtime.getRuntime().availableProcessors(), maxConcurrentRequests))
				.setConnectTimeout(connectTimeout * 1000) // convert to miliseconds
				.setSoTimeout(connectionTimeout * 1000) // convert to miliseconds
				.build();
		ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);

		PoolingNHttpClientConnectionManager connManager = new PoolingNHttpClientConnectionManager(
				ioReactor, connFactory, sessionStrategyRegistry);

		// Malformed or unmappable bytes are ignored instead of raising an error while decoding as
		// UTF-8.
		ConnectionConfig connectionConfig = ConnectionConfig.custom()
				.setMalformedInputAction(CodingErrorAction.IGNORE)
				.setUnmappableInputAction(CodingErrorAction.IGNORE)
				.setCharset(Consts.UTF_8)
				.build();

		//Configure the connection manager to use connection configuration by default.
		connManager.setDefaultConnectionConfig(connectionConfig);

		// With maxRequests 10 the pool holds up to 20 connections, at most 10 to any single route.
		connManager.setMaxTotal(maxConcurrentRequests * 2);
		connManager.setDefaultMaxPerRoute(maxConcurrentRequests);
		CookieStore cookieStore = new BasicCookieStore();
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// NTLM, then Digest, are preferred for target authentication and Basic for proxies; the
		// credentials provider starts empty.
		RequestConfig defaultRequestConfig = RequestConfig.custom()
				.setExpectContinueEnabled(false)
				.setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST))
				.setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
				.build();

		// The instrumented builder makes the client report to the shared metrics registry,
		// alongside the counters kept here.
		CloseableHttpAsyncClient httpclient = new InstrumentedNHttpClientBuilder(Metrics.instance())
				.setConnectionManager(connManager)
				.setDefaultCookieStore(cookieStore)
				.setDefaultCredentialsProvider(credentialsProvider)
				.setSSLContext(sslcontext)
				.setDefaultRequestConfig(defaultRequestConfig)
				.build();

		if(log.isDebugEnabled())
			debug("http client initialized");
		return httpclient;
	}

	public void start() {
		if(log.isDebugEnabled())
			debug("starting request thread");
		// The client starts before the notification service, and stop closes it only after the
		// service has been stopped.
		client.start();
		notificationService.start();
	}

	@Override
	public boolean process(final Notification ntfy) throws InterruptedException {
		boolean ret = false;
		// Waits up to 10 seconds for a permit; on timeout nothing is built and false is returned.
		if (readySemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
			// An empty result means the factory has nothing to send for this notification; process
			// then returns true and finally releases the permit.
			Optional<? extends HttpRequestInfo> req = requestFactory.createRequest(ntfy);
			boolean executing = false;
			try {
				if (req.isPresent()) {
					requests.mark();
					// Once execution is launched the permit belongs to the callbacks; if this call
					// throws, executing stays false and finally gives the permit back.
					executeRequest(ntfy, req.get());
					executing = true;
				}
				ret = true;
			} catch (Exception e) {
				log.warn(getName() + " - error processing request: " + e.getMessage(), e);
				// retried after retryDelay, as a failed request is
				notificationService.delayProcessing(retryDelay * 1000);
			} finally {
				if (!executing)
					readySemaphore.release();
			}
		} else {
			if (log.isDebugEnabled())
				debug("failed to acquire http client connection slot -> wait");
		}
		return ret;
	}

	private void executeRequest(final Notification ntfy, final HttpRequestInfo req) {
		// Inside the anonymous callback, this would mean the callback itself, so the outer client
		// is captured as cs.
		final HttpClientBase cs = this;
		if (log.isDebugEnabled())
			debug("execute request " + req);

		client.execute(req.getRequest(), new FutureCallback<HttpResponse>() {
			@Override
			public void completed(HttpResponse response) {
				int statusCode = response.getStatusLine().getStatusCode();
				// Only 200 counts as success; any other status, such as 204 or 302, goes through
				// onFailed and is queued again. The factory is told of completion only after
				// onCompleted.
				if (statusCode == 200) {
					cs.onCompleted(ntfy, response);
					requestFactory.onRequestCompleted(req.getEvt(), req.getUser());
				} else
					cs.onFailed(ntfy, "Status code = " + statusCode, null);
			}

			@Override
			public void failed(Exception ex) {
				cs.onFailed(ntfy, ex.getMessage(), ex);
			}

			@Override
			public void cancelled() {
				cs.onCancelled(ntfy);
			}
		});
	}

	public void stop() {
		if(log.isDebugEnabled())
			debug("stopping");
		// A close error is only logged, so stop always runs to the end.
		notificationService.stop();
		try {
			if(log.isDebugEnabled())
				debug("closing http client");
			client.close();
		} catch (IOException e) {
			log.warn("failed to close http client: " + e.getMessage());
		}

		if(isDebugEnabled())
			debug("stopped");
	}

	/**
	 * Chooses the notification key by mode: IP queues only users with a unique IP and drops the
	 * rest, MIXED falls back to x-guid for shared IPs, and GUID always uses x-guid.
	 */
	private void queue(UserInfo user) {
		boolean unique = user.isUniqueIP();
		switch (mode) {
			case IP:
				if (unique)
					notificationService.queue(Notification.changeForIp(user.getIpAddress()));
				break;
			case MIXED:
				if (unique)
					notificationService.queue(Notification.changeForIp(user.getIpAddress()));
				else
					queueGuid(user);
				break;
			case GUID:
				queueGuid(user);
				break;
		}
	}

	private void queueGuid(UserInfo user) {
		// A user without an x-guid attribute is skipped, with only a debug log.
		String xguid = user.getAttribute("x-guid");
		if (xguid != null)
			notificationService.queue(Notification.changeForGuid(xguid));
		else {
			if (log.isDebugEnabled())
				log.debug("no value for 'x-guid' attribute for user " + user);
		}
	}

	@Override
	public void onAuth(UserInfo user) {
		// Logins are queued under the ALL or LOGIN filter, hardware-token updates under ALL or
		// HWTOKEN, and logouts regardless of the filter.
		if (filter == SSONotificationFilter.ALL || filter == SSONotificationFilter.LOGIN)
			queue(user);
	}


	@Override
	public void onKeepAlive(String ipAddress) {
		// intentionally blank
	}

	@Override
	public void onPing(String ipAddress) {
		// intentionally blank
	}

	@Override
	public void onForceDisconnect(String ipAddress) {
		// intentionally blank
	}

	@Override
	public void onLogout(UserInfo user) {
		queue(user);
	}

	@Override
	public void onHWTokenInfoUpdated(UserInfo userInfo) {
		if (filter == SSONotificationFilter.ALL || filter == SSONotificationFilter.HWTOKEN)
			queue(userInfo);
	}

	@Override
	public void onDynamicGroupChanged(UserInfo user, Optional<DynamicGroup> dynamicGroup) {
		// intentionally blank
	}

	/**
	 * A cancelled notification frees its permit and counts as failed in metrics, but unlike
	 * onFailed it is not queued again.
	 */
	protected void onCancelled(Notification ntfy) {
		if (isDebugEnabled())
			debug("notification cancelled: " + ntfy);
		req_failed.inc();
		readySemaphore.release();
		synchronized (this) {
			cancelled++;
		}
	}

	/**
	 * Delays further processing by retryDelay seconds (30 becomes 30000 ms) and puts the same
	 * notification back on the queue before returning the permit.
	 */
	protected void onFailed(Notification ntfy, String reason, Exception ex) {
		if (log.isDebugEnabled())
			debug("notification failed: " + ntfy + " : " + reason, ex);
		req_failed.inc();
		notificationService.delayProcessing(retryDelay * 1000);
		notificationService.queue(ntfy);
		readySemaphore.release();
		synchronized (this) {
			failed++;
		}
	}

	/**
	 * Counts a success and returns the permit taken in process.
	 */
	protected void onCompleted(Notification ntfy, HttpResponse response) {
		if (log.isDebugEnabled())
			debug("notified: " + ntfy);
		req_completed.inc();
		readySemaphore.release();
		synchronized (this) {
			completed++;
		}
	}

	protected boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	protected void debug(String msg) {
		log.debug(getName() + " - " + msg);
	}

	protected void debug(String msg, Throwable t) {
		log.debug(getName() + " - " + msg, t);
	}

	protected abstract String getName();

	/**
	 * Synchronized so readers see counts written by callback threads under the same lock.
	 */
	public synchronized long getFailed() {return failed;}

	public synchronized long getCancelled() {return cancelled;}

	public synchronized long getCompleted() {return completed;}
}
