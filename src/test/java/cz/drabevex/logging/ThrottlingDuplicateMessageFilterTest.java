/*
 * Checks that the filter lets one log format through a limited number of times and then denies it
 * until its period has passed. The test waits 600 ms against the constructor's 500.
 */
package cz.drabevex.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.core.spi.FilterReply;

import org.junit.jupiter.api.Test;

class ThrottlingDuplicateMessageFilterTest {

	@Test
	void repeatsBeyondTheAllowedAreDroppedUntilThePeriodEnds() throws Exception {
		ThrottlingDuplicateMessageFilter filter = new ThrottlingDuplicateMessageFilter(500);
		filter.setAllowedRepetitions(3);
		filter.start();

		for (int i = 0; i < 4; i++) {
			// With 3 allowed repetitions, the first occurrence plus three repeats, four in all,
			// are NEUTRAL.
			assertEquals(FilterReply.NEUTRAL, decide(filter, "connection to {} failed"));
		}
		assertEquals(FilterReply.DENY, decide(filter, "connection to {} failed"));
		// Counting is per format string, so a different message still passes.
		assertEquals(FilterReply.NEUTRAL, decide(filter, "other message"));

		Thread.sleep(600);
		assertEquals(FilterReply.NEUTRAL, decide(filter, "connection to {} failed"));
	}

	private static FilterReply decide(ThrottlingDuplicateMessageFilter filter, String format) {
		// Only the format string is used here; the other arguments are passed as null.
		return filter.decide(null, null, Level.ERROR, format, null, null);
	}
}
