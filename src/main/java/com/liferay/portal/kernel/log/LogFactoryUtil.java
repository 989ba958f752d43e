/*
 * Wraps the SLF4J logger for the given class in a kernel Log object.
 */
package com.liferay.portal.kernel.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactoryUtil {

	public static Log getLog(Class clz) {
		Logger log = LoggerFactory.getLogger(clz);
		return new Log(log);		
	}
}
