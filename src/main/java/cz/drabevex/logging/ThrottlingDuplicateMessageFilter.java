package cz.drabevex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.DuplicateMessageFilter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Marker;

/**
 * logback's DuplicateMessageFilter drops a message format for good once it has been repeated
 * allowedRepetitions times. This one forgets the counts every period, so a recurring message is
 * logged again (allowedRepetitions + 1 times) in each period.
 */
public class ThrottlingDuplicateMessageFilter extends DuplicateMessageFilter {

	private static final long DEFAULT_PERIOD_MILLIS = 60 * 1000L;

	private final long periodMillis;
	private long periodStart;

	public ThrottlingDuplicateMessageFilter() {
		this(DEFAULT_PERIOD_MILLIS);
	}

	ThrottlingDuplicateMessageFilter(long periodMillis) {
		this.periodMillis = periodMillis;
	}

	@Override
	public synchronized void start() {
		super.start();
		periodStart = System.currentTimeMillis();
	}

	@Override
	public synchronized FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
		if (isStarted() && System.currentTimeMillis() - periodStart >= periodMillis) {
			// a restart replaces the message cache with an empty one
			super.stop();
			start();
		}
		return super.decide(marker, logger, level, format, params, t);
	}
}
