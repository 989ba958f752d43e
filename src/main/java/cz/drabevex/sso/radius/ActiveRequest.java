package cz.drabevex.sso.radius;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Retry state of one sent request. Timers count ResendJob ticks, which come once per second.
 */
public class ActiveRequest {

	private static final int MAX_RETRY_TIMEOUT = 30; // s
	
	private final RadiusRequest req;
	private int retryTimer = 2; // first run after 2 ticks
	private int retry = 0;
	
	private final AtomicBoolean done = new AtomicBoolean();
	// Request Authenticator of the packet last sent; a reply is checked against it
	private volatile byte[] authenticator;
	
	public ActiveRequest(RadiusRequest req) {
		this.req = req;
	}
	
	public int getId() {
		return req.getId();
	}

	public String getIp() {
		InetAddress ip = req.getIp();
		if (ip != null) {
			return ip.getHostAddress();
		}
		return null;
	}
	
	public RadiusRequest getRequest() {
		return req;
	}

	public byte[] getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(byte[] authenticator) {
		this.authenticator = authenticator;
	}
		
	// true when the retry timer has run out
	public boolean timeout() {
		// Only exactly zero counts, so each call uses up one tick.
		return --retryTimer == 0;
	}

	public int getRetryNumber() {
		return retry;
	}
	
	// return true iff the request will be retransmitted
	public boolean reschedule(int maxRetries) {
		if (retry < maxRetries) {
			retry += 1;
			// Waits grow as 1+retry²: 2, 5, 10, 17, 26 ticks, then capped at 30.
			retryTimer = Math.min(1+retry*retry, MAX_RETRY_TIMEOUT);
			return true;
		}
		return false;
	}

	public void setDone() {
		done.set(true);
	}

	public boolean isDone() {
		return done.get();
	}

	
}
