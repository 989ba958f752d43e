package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Messages;

/**
 * Alert service
 * 
 */
public interface AlertService {

	/**
	 * Logs the startup error.
	 * 
	 * @param instance
	 *            instance identifier, it is possible to log the error for the filtering reasons
	 * @param type
	 *            error type
	 * @param risk
	 *            error cause
	 */
	public void logStartupError(String instance, String type, Exception risk);

	/**
	 * Clears startup error(s).
	 * 
	 * @param instance
	 *            instance identifier, it is possible to clear error for a specific instance
	 */
	public void clearStartupErrors(String instance);

	/**
	 * Adds startup messages to the report.
	 * 
	 * @param msgs
	 *            report to add messages to
	 */
	public void getStartupMessages(Messages msgs);

	/**
	 * Adds startup messages to the report.
	 * 
	 * @param msgs
	 *            report to add messages to
	 * @param instance
	 *            instance
	 */
	public void getStartupMessages(Messages msgs, String instance);

	/**
	 * Returns startup messages.
	 * 
	 * @return startup messages
	 */
	public Messages getStartupMessages();

}
