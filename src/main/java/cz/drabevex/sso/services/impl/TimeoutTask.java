/*
 * Runs the timeout service each time the timer fires. Any exception is logged rather than thrown.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.timeout.TimeoutService;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer task running the timeout service.
 */
public class TimeoutTask extends TimerTask {
	
	private static final Logger log = LoggerFactory.getLogger(TimeoutTask.class);
	
	private TimeoutService<String, UserInfo> timeoutService;
	
	public TimeoutTask(TimeoutService<String, UserInfo> timeoutService) {
		this.timeoutService = timeoutService;
	}
	
	@Override
	public void run() {
		// A java.util.Timer thread dies when a task throws, cancelling all its tasks. Catching
		// here keeps later runs going.
		try {
			timeoutService.timeout();
		} catch (Exception e) {
			log.error("Error running timeout task!", e);
		}
	}
}
