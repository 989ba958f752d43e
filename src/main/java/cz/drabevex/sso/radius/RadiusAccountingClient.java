/*
 * Sends RADIUS accounting packets over UDP for SSO user events and tracks each one until it ends.
 * Monitor callbacks queue an IP-change notification. The notification service later calls process,
 * which takes a free packet identifier, builds a request through the packet factory and sends it
 * on a Netty datagram channel. receivedResponse and timedOut each end a request and give its
 * identifier back. The identifier queue, activeRequests and activeReqIPs are shared between
 * threads, and start must run before any send because it binds the channel.
 */
package cz.drabevex.sso.radius;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.AlertService;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.Notification;
import cz.drabevex.sso.services.SSOMonitor;
import cz.drabevex.sso.services.SSONotificationProcessor;
import cz.drabevex.sso.services.SSONotificationService;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.UserInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RadiusAccountingClient implements SSOMonitor, SSONotificationProcessor {
	
	private static final Logger log = LoggerFactory.getLogger(RadiusAccountingClient.class);
	
	private final static int MAX_UNPROCESSED = 10;
	private final String id;
	/**
	 * Pool of free packet identifiers. A request holds its identifier from send until a reply or
	 * timeout returns it.
	 */
	private final BlockingQueue<Integer> availableIds;
	/**
	 * In-flight requests keyed by packet identifier, so a reply can be matched to its request.
	 */
	private final Map<Integer, ActiveRequest> activeRequests = new ConcurrentHashMap<>(Constants.INITIAL_HASHMAP_CAPACITY);
	/**
	 * Host addresses that already have a request in flight, so a second request for the same IP is
	 * held back.
	 */
	private final Set<String> activeReqIPs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>(Constants.INITIAL_HASHMAP_CAPACITY));
	private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
	private final String sharedSecret;
	private final InetSocketAddress targetAddress;
	private final boolean keepalive;
	private final SSOService sso;
	private final int retryCount;
	private final ChannelGroup channels;
	private Channel channel;	
	private final SSONotificationService notificationService;
	private final RadiusPacketFactory packetFactory;
	
	private final static int MAX_CONCURRENT_REQUESTS = 30;
	
	private ConnectionlessBootstrap bootstrap;
	
	private RadiusAccountingClient(ConfigSection cs, SSOService ssoService) {
		this.sso = ssoService;
		id = cs.getInstanceID();		
		sharedSecret = cs.get("radiusAccSharedSecret");
		keepalive = cs.getBoolean("radiusAccKeepalive");
		retryCount = cs.getInt("radiusAccRetryCount");
		// The host name is resolved once here, when the address object is built.
		targetAddress = new InetSocketAddress(cs.get("radiusAccHost"), cs.getInt("radiusAccPort"));
		packetFactory = new RadiusPacketFactory(getName(), cs);
		notificationService = new SSONotificationService(getName(), this, log);
		channels = new DefaultChannelGroup(targetAddress.getHostName() + ":" + targetAddress.getPort());
		availableIds = new ArrayBlockingQueue<>(MAX_CONCURRENT_REQUESTS);
		// Fills the queue with identifiers 1 to 30. This both fills it to capacity and caps
		// concurrent requests at 30.
		for (int i=1; i<=MAX_CONCURRENT_REQUESTS; ++i) {
			availableIds.add(i);
		}
	}
	
	private String getName() {
		return "RA("+id+")";
	}
	
	public void start(final AlertService alertService) {
		final String host = targetAddress.getHostName();
		final int port = targetAddress.getPort();
		if (log.isDebugEnabled()) debug("respone listener ("+host+":"+port+") starting...");
		bootstrap = new ConnectionlessBootstrap(new NioDatagramChannelFactory());
		bootstrap.setPipeline(Channels.pipeline(
				new RadiusResponseHandler(this, sharedSecret)
		));
		bootstrap.setOption("broadcast", "false");
    	bootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(1024));
    	try {
			// Binding to port 0 on the wildcard address gives an ephemeral local port, and replies
			// come back to it.
			channel = bootstrap.bind(new InetSocketAddress(0));
			channels.add(channel);
			if (log.isDebugEnabled()) debug("respone listener ("+host+":"+Integer.toString(port)+") started");
		} catch (ChannelException e) {
			// A bind failure is reported to the alert service, and the resend job and notification
			// service below still start.
			alertService.logStartupError("radius/"+id, "Radius Accounting Client ("+host+":"+Integer.toString(port)+") failed to start: " + e.getMessage(), e);
		}
        
        // The resend job runs one second after start and then one second after each run ends.
        timer.scheduleWithFixedDelay(new ResendJob(this, retryCount), 1, 1, TimeUnit.SECONDS);
        notificationService.start();
	}
	

	private void debug(String msg) {
		log.debug(getName()+" - "+msg);
	}

	public void stop() {
		// The notification source stops first, then the resend timer, and the channel closes last.
		notificationService.stop();
		final String host = targetAddress.getHostName();
		final int port = targetAddress.getPort();
		if (timer != null) timer.shutdown();
		if (log.isDebugEnabled()) debug("respone listener ("+targetAddress.getHostName()+":"+Integer.toString(targetAddress.getPort())+") stopping...");
		try {
			channels.close().await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; resource release below
			// still runs.
			Thread.currentThread().interrupt();
		}
        bootstrap.releaseExternalResources();
        if (log.isDebugEnabled()) debug("Radius Accounting Client ("+host+":"+Integer.toString(port)+") stopped");
	}

	void releaseId(int requestId) {
		// offer fails only when all 30 identifiers are already free, for example when one is
		// released twice.
		if (!availableIds.offer(requestId)) {
			if (log.isDebugEnabled()) debug("failed to release id #"+requestId);
		}
	}
	
	void receivedResponse(int requestId) {
		if (log.isDebugEnabled()) debug("received resp: #"+requestId);
		synchronized (this) {
			// Any reply resets the backlog counter that drives the slowdown in processUserRequest.
			unprocessed = 0;
		}
		ActiveRequest req = activeRequests.remove(requestId);
		if (req != null) {
			final String ipAddress = req.getIp();
			if (ipAddress != null) {
				if (req.getRequest() instanceof StartRequest) {
					final RadiusRequest request = req.getRequest();
					// A reply to a start request records the user and session for the IP; any
					// other reply clears that IP's record.
					packetFactory.setRemote(ipAddress, new AuthInfo(request.getUsername(), request.getSessionId()));
				} else {
					packetFactory.setRemote(ipAddress, null);
				}
				activeReqIPs.remove(ipAddress);
			}
			if (req.isDone()) {
				// the request was already finished, its id has been released before
				if (log.isDebugEnabled()) debug("received resp for #"+requestId+" which has already finished");
			} else {
				// Marking the request done before releasing makes a second reply for the same
				// request skip the release.
				req.setDone();
				releaseId(requestId); 
			}
		} else {
			if (log.isDebugEnabled()) debug("received resp for #"+requestId+" which doesn't exist");
		}
	}

	public void timedOut(ActiveRequest req) {
		if (req.getIp() != null) {
			activeReqIPs.remove(req.getIp());
			if (log.isDebugEnabled()) debug("active request id #"+Integer.toString(req.getId()) +" "+ req.getIp()+ " timed out -> requeue notification");
			// The IP is freed first so that the requeued notification is not seen as a duplicate.
			notificationService.queue(Notification.changeForIp(req.getIp()));
		}
		releaseId(req.getId());
	}

	public String getSharedSecret() {
		return sharedSecret;
	}
	
	public Map<Integer, ActiveRequest> getActiveRequests() {
		return activeRequests;
	}

	/**
	 * Returns null when the section is missing or radiusAccEnabled is false, so callers must check
	 * for null.
	 */
	public static RadiusAccountingClient configure(ConfigSection cs, SSOService ssoService, AlertService alertService) {
		RadiusAccountingClient service = null;
		if (cs != null && cs.getBoolean("radiusAccEnabled")) {
			service = new RadiusAccountingClient(cs, ssoService);
		}
		return service;
	}

	@Override
	public void onAuth(UserInfo user) {
		// Shared-IP users are skipped, because a change for their IP could not be tied to one
		// user.
		if (user.isUniqueIP()) {
			if (log.isDebugEnabled()) {
				debug("onAuth");
			}
			notificationService.queue(Notification.changeForIp(user.getIpAddress()));
		}
	}
	
	@Override
	public void onLogout(UserInfo user) {
		if (user.isUniqueIP()) {
			if (log.isDebugEnabled()) {
				debug("onLogout");
			}
			notificationService.queue(Notification.changeForIp(user.getIpAddress()));
		}
	}

	@Override
	public void onKeepAlive(String ipAddress) {
		if (log.isDebugEnabled()) {
			debug("onKeepAlive");
		}
		// Keepalives trigger a packet only when radiusAccKeepalive is set.
		if (keepalive) {
			notificationService.queue(Notification.changeForIp(ipAddress));
		}
	}

	@Override
	public void onHWTokenInfoUpdated(UserInfo user) {
		// do nothing
	}

	@Override
	public void onDynamicGroupChanged(UserInfo user, Optional<DynamicGroup> dynamicGroup) {		
		if (user.isUniqueIP()) {
			if (log.isDebugEnabled()) {
				debug("onDynamicGroupChanged " + dynamicGroup.map(g -> g.getId()).orElse("<not assigned>"));
			}
			notificationService.queue(Notification.changeForIp(user.getIpAddress()));
		}
	}
	
	@Override
	public boolean process(Notification req) throws InterruptedException {
		boolean ret = false;
		// Waits up to 10 seconds for a free identifier. If none frees up, it returns false and
		// holds no identifier.
		Integer requestId = availableIds.poll(10, TimeUnit.SECONDS);
		if (requestId != null) {
			try {
				switch (req.getType()) {
				case IP_CHANGE:
					ret = processUserRequest(requestId, req.getArg());
					break;
				// Other notification types use no identifier, so it is given back and the
				// notification counts as handled.
				default:
					releaseId(requestId);
					ret = true;
				}
			} finally {
				// Gives the identifier back whenever processing reports false or throws.
				if (!ret) {
					releaseId(requestId);
				}
			}
		}
		return ret;
	}
	
	
	@Override
	public void onPing(String ipAddress) {
		// do nothing
		
	}

	@Override
	public void onForceDisconnect(String ip) {
		// do nothing
	}	

	/**
	 * Counts requests held back for busy IPs since the last reply. Every read and write of it
	 * synchronizes on this.
	 */
	private int unprocessed = 0;

	private boolean processUserRequest(Integer requestId, String ipAddress) {
		boolean ret = false;
		final UserInfo user = sso.getUserInfoByIP(ipAddress, true);
		final boolean duplicate = activeReqIPs.contains(ipAddress);
		if (!duplicate) {
			// The factory may return nothing; the identifier is then freed at once and the
			// notification still counts as handled.
			Optional<? extends RadiusRequest> req = packetFactory.createRequest(requestId, user);
			if (req.isPresent()) {
				sendRequest(req.get());
			} else {
				releaseId(requestId);
			}
			ret = true;
		} else {
			final int pending;
			synchronized (this) {
				pending = ++unprocessed;
			}
			if (log.isDebugEnabled()) {
				debug("previous request for IP " + ipAddress + " still in progress -> reschedule");
			}
			// The delay grows by 10 ms for each pending request beyond 10, capped at 1 s. For
			// example, 15 pending gives 50 ms, and 111 pending gives 1010 ms, which is cut to
			// 1000.
			if (pending > MAX_UNPROCESSED) {
				long delay = (pending - MAX_UNPROCESSED)*10;
				if (delay > 1000L) {
					delay = 1000L;
				}
				if (log.isDebugEnabled()) {
					debug("too many unprocessed requests... will wait " + delay + " ms");
				}
				notificationService.delayProcessing((int)delay);
			}
		}
		// Returns false for a held-back duplicate, so process gives back its identifier.
		return ret;
	}

	/**
	 * The IP is marked busy before the packet is sent, so a notification that arrives meanwhile is
	 * treated as a duplicate.
	 */
	public void sendRequest(RadiusRequest req) {
		final ActiveRequest ar = new ActiveRequest( req );
		final InetAddress ip = req.getIp();
		if (ip != null) {
			activeReqIPs.add(ip.getHostAddress());
		}
		// vlozim novy request - pokud je duplicitni id, tak prepise puvodni request, ktery byl se stejnym ID :-(
		activeRequests.put(req.getId(), ar);
		// Any retransmission goes through sendPacket again, so the packet is re-encoded.
		sendPacket( ar );
	}

	void sendPacket(ActiveRequest ar) {
		final RadiusRequest req = ar.getRequest();
		if (log.isDebugEnabled()) debug("sending packet: "+req);
		final InetAddress nasAddr = getNASAddr();
		// The NAS identifier combines a fixed prefix with this client's instance id.
		final byte[] data = req.encode(sharedSecret, nasAddr, "KeyShieldSSO/"+id);
		// A resend encodes anew, so the Request Authenticator (bytes 4..20) is kept on each send.
		ar.setAuthenticator(Arrays.copyOfRange(data, 4, 20));
		// Each packet is written to the configured server from the one bound channel.
		channel.write(ChannelBuffers.wrappedBuffer(data), targetAddress);
	}

	/**
	 * Returns the channel's local address, which is the wildcard address because of how start
	 * binds. Returns null if the address is not an InetSocketAddress.
	 */
	private InetAddress getNASAddr() {
		final SocketAddress addr = channel.getLocalAddress();
		final InetAddress nasAddr;
		if (addr instanceof InetSocketAddress) {
			nasAddr = ((InetSocketAddress)addr).getAddress();
		} else {
			nasAddr = null;
		}
		return nasAddr;
	}
	
}
