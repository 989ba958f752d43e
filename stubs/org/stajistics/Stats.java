/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics;

import org.stajistics.session.StatsSessionManager;
import org.stajistics.tracker.Tracker;
import org.stajistics.tracker.TrackerFactory;
import org.stajistics.tracker.incident.IncidentTracker;
import org.stajistics.tracker.manual.ManualTracker;
import org.stajistics.tracker.span.SpanTracker;

/**
 * Static facade over the current manager; a default manager is made on first use if none was loaded.
 */
public final class Stats {

	private static DefaultStatsManager manager;

	private Stats() {
	}

	public static synchronized void loadManager(DefaultStatsManager statsManager) {
		manager = statsManager;
	}

	public static synchronized DefaultStatsManager getManager() {
		if (manager == null) {
			manager = DefaultStatsManager.createWithDefaults();
		}
		return manager;
	}

	public static StatsConfigManager getConfigManager() {
		return getManager().getConfigManager();
	}

	public static StatsSessionManager getSessionManager() {
		return getManager().getSessionManager();
	}

	public static StatsConfigBuilder buildConfig() {
		return new StatsConfigBuilder(getConfigManager());
	}

	public static StatsKey newKey(String name) {
		return new StatsKey(name);
	}

	public static ManualTracker getManualTracker(String name) {
		return getTracker(name, ManualTracker.FACTORY);
	}

	public static SpanTracker getSpanTracker(String name) {
		return getTracker(name, SpanTracker.FACTORY);
	}

	public static void incident(String name) {
		getTracker(name, IncidentTracker.FACTORY).incident();
	}

	private static <T extends Tracker> T getTracker(String name, TrackerFactory<T> factory) {
		return getManager().getTrackerLocator().getTracker(newKey(name), factory);
	}
}
