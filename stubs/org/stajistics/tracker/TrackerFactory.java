/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.tracker;

import org.stajistics.session.StatsSession;

public interface TrackerFactory<T extends Tracker> {

	T createTracker(StatsSession session);
}
