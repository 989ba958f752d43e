/* Stand-in for Liferay's com.liferay.portal.kernel.log.Log, which no registry here serves: the log that
   LogFactoryUtil wraps around an slf4j logger. */
package com.liferay.portal.kernel.log;

import org.slf4j.Logger;

public class Log {

	private final Logger logger;

	public Log(Logger logger) {
		this.logger = logger;
	}
}
