/*
 * Per-session wake-up handle: signal adds a semaphore permit, wait takes one or times out, and
 * lastAccess records when the session last read its events.
 */
package cz.drabevex.sso.services.impl;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class EventMonitor {
	private Semaphore ready = new Semaphore(0);
	private final String session;
	private long lastAccess = System.currentTimeMillis();
	
	EventMonitor(String session){
		this.session = session;
	}

	public void signal() {
		ready.release();
	}
	
	/**
	 * Only whole seconds of the timeout count, so 1500 ms waits up to 1 s. Returns false on
	 * timeout or on interrupt, and in the interrupt case it restores the thread's interrupt flag.
	 */
	public boolean wait(Duration timeout) {
		try {
			long val = timeout.getSeconds();
			return ready.tryAcquire(val, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public String getSession() {
		return session;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}
}
