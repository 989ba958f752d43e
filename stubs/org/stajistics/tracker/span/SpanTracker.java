/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.tracker.span;

import org.stajistics.session.StatsSession;
import org.stajistics.tracker.Tracker;
import org.stajistics.tracker.TrackerFactory;

/**
 * Records the milliseconds from track() to commit().
 */
public class SpanTracker implements Tracker {

	public static final TrackerFactory<SpanTracker> FACTORY = SpanTracker::new;

	private final StatsSession session;
	private long startTime;
	private double value;

	public SpanTracker(StatsSession session) {
		this.session = session;
	}

	public SpanTracker track() {
		startTime = System.currentTimeMillis();
		return this;
	}

	public void commit() {
		long now = System.currentTimeMillis();
		value = now - startTime;
		session.update(this, now);
	}

	@Override
	public double getValue() {
		return value;
	}
}
