/*
 * Runs one background thread that passes queued notifications to a processor one at a time.
 * start() creates the thread. run() holds stopSemaphore for the thread's whole life, processes
 * START, and then loops polling the queue with a 10-second timeout. A notification the processor
 * reports as not handled is put back on the queue. stop() enqueues STOP, interrupts the thread and
 * blocks on stopSemaphore until run() releases it. delayProcessing sets a one-shot pause that the
 * loop uses up after its next poll.
 */
package cz.drabevex.sso.services;

import cz.drabevex.utils.UniqueValueQueue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class SSONotificationService implements Runnable {
	final Logger log;
	
	private final String name;
	/**
	 * One permit, held by the worker while run() executes, so stop() can wait on it for the worker
	 * to finish.
	 */
	private final Semaphore stopSemaphore = new Semaphore(1);
	private boolean shouldStop = false;

	/**
	 * Shared between callers of queue() on any thread and the single worker thread.
	 */
	private final UniqueValueQueue<Notification> queue = new UniqueValueQueue<Notification>();
	private Thread requestThread;
	private SSONotificationProcessor processor;
	/**
	 * Pause in milliseconds; read and reset together under this object's monitor, so each request
	 * pauses the loop once.
	 */
	private int processingDelay;

	public SSONotificationService(String name, SSONotificationProcessor processor, Logger log) {
		this.name = name;
		this.processor = processor;
		this.log = log;
	}
	
	public void start() {
		if (log.isDebugEnabled()) {
			log.debug("starting request thread");
		}

		requestThread = new Thread(this, getName());
		Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread th, Throwable ex) {
				log.error(getName() + " - Uncaught exception on thread " + th.getName() + ": " + ex, ex);
			}
		};
		requestThread.setUncaughtExceptionHandler(h);
		requestThread.start();
	}
	
	String getName() {
		return name;
	}

	/**
	 * The permit is taken before any processing, so a stop() that arrives meanwhile blocks until
	 * the finally block releases it.
	 */
	public void run() {
		try {
			stopSemaphore.acquire();

			if (log.isDebugEnabled()) {
				debug("process request: start");
			}
			
			tryProcess(Notification.START);

			processRequests();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();

			if (log.isDebugEnabled()) {
				debug("execution was interrupted -> stopping");
			}
			
			shouldStop = false;
			return;
			
		} finally {
			stopSemaphore.release();
		}
	}

	private void processRequests() throws InterruptedException {
		while (!shouldStop) {
			if (log.isDebugEnabled()) {
				debug("wait for requests");
			}
			
			Notification ntfy = getNextRequest();
			
			if (ntfy != null) {
				if (log.isDebugEnabled()) {
					debug("new request for " + ntfy);
				}
				
				tryProcess(ntfy);
				
			} else {
				if (log.isDebugEnabled()) {
					debug("no new requests");
				}
			}

			// A delayProcessing(500) call results in exactly one 500 ms sleep, because the value
			// is zeroed in the same synchronized block that reads it.
			int delay;
			synchronized (this) {
				delay = processingDelay;
				processingDelay = 0;
			}
			if (delay > 0) {
				debug("delaying processing of next request by: " + delay + " ms");
				trySleep(delay);
			}
		}
	}

	/**
	 * A false result puts the notification back on the queue. Any exception other than
	 * InterruptedException counts as processed, so that notification is dropped.
	 * InterruptedException propagates up to run().
	 */
	private void tryProcess(Notification ntfy) throws InterruptedException {
		if (log.isDebugEnabled()) {
			debug("process request: " + ntfy);
		}

		boolean processed = false;
		try {
			processed = processor.process(ntfy);
		} catch (InterruptedException e) {
			/* interrupted -> 'let it be' */
			throw e; 
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				debug("error '" + e.getMessage() + "' processing: " + ntfy + " -> abort", e);
			}
			processed = true;
		} finally {
			if (!processed) {
				if (log.isDebugEnabled()) {
					debug("can't process now -> return to queue: " + ntfy);
				}
				// With nothing else queued, the re-added notification would be polled again at
				// once, so this waits a second first.
				if (queue.isEmpty()) {
					/* 
					 * avoid repeated re-queueing / re-processing, 
					 * give the other thread some time to do its stuff
					 */
					trySleep(1000);
				}
				queue(ntfy);
			}
		}
	}

	/**
	 * Restores the interrupt flag instead of throwing, so later code can still see the
	 * interruption.
	 */
	private void trySleep(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}
	
	public void queue(Notification ntfy) {
		queue.add(ntfy);
	}

	/**
	 * Returns null when nothing arrives within 10 seconds; the loop treats that as no request.
	 */
	private Notification getNextRequest() throws InterruptedException {
		return queue.tryPoll(10, TimeUnit.SECONDS);
	}
	
	/**
	 * start() must have run first, since requestThread is interrupted here.
	 */
	public void stop() {
		if (log.isDebugEnabled()) {
			debug("stopping");
		}
		queue(Notification.STOP);
		requestThread.interrupt();
		try {
			stopSemaphore.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		if (log.isDebugEnabled()) {
			debug("stopped");
		}
	}
	
	private void debug(String msg) {
		log.debug(getName() + " - " + msg);
	}
	
	private void debug(String msg, Throwable t) {
		log.debug(getName() + " - " + msg, t);
	}

	/**
	 * Overwrites any pending delay the loop has not yet used up.
	 */
	public void delayProcessing(int delay) {
		synchronized (this) {
			processingDelay = delay;
		}
	}
	
}
