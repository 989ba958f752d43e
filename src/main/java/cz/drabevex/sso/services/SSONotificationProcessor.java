package cz.drabevex.sso.services;

/**
 * implemented by classes processing notifications sent by another service.
 */
public interface SSONotificationProcessor {
	/**
	 * Declared to throw InterruptedException, so implementations may block and callers must handle
	 * interruption.
	 */
	boolean process(Notification notification) throws InterruptedException;
}
