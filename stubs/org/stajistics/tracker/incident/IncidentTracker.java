/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.tracker.incident;

import org.stajistics.session.StatsSession;
import org.stajistics.tracker.Tracker;
import org.stajistics.tracker.TrackerFactory;

/**
 * Records each incident as the value 1.
 */
public class IncidentTracker implements Tracker {

	public static final TrackerFactory<IncidentTracker> FACTORY = IncidentTracker::new;

	private final StatsSession session;

	public IncidentTracker(StatsSession session) {
		this.session = session;
	}

	public void incident() {
		session.update(this, System.currentTimeMillis());
	}

	@Override
	public double getValue() {
		return 1;
	}
}
