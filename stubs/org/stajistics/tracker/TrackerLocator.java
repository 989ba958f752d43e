/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.tracker;

import org.stajistics.StatsKey;
import org.stajistics.session.StatsSessionManager;

public class TrackerLocator {

	private final StatsSessionManager sessionManager;

	public TrackerLocator(StatsSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public <T extends Tracker> T getTracker(StatsKey key, TrackerFactory<T> factory) {
		return factory.createTracker(sessionManager.getOrCreateSession(key));
	}
}
