/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.tracker.manual;

import org.stajistics.session.StatsSession;
import org.stajistics.tracker.Tracker;
import org.stajistics.tracker.TrackerFactory;

/**
 * Records a value set by the caller when committed.
 */
public class ManualTracker implements Tracker {

	public static final TrackerFactory<ManualTracker> FACTORY = ManualTracker::new;

	private final StatsSession session;
	private double value;

	public ManualTracker(StatsSession session) {
		this.session = session;
	}

	public ManualTracker setValue(double value) {
		this.value = value;
		return this;
	}

	public void commit() {
		session.update(this, System.currentTimeMillis());
	}

	@Override
	public double getValue() {
		return value;
	}
}
