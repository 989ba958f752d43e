/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics;

import org.stajistics.session.StatsSessionManager;
import org.stajistics.task.ThreadPoolTaskService;
import org.stajistics.tracker.TrackerLocator;

public class DefaultStatsManager {

	private final StatsConfigManager configManager = new StatsConfigManager();
	private final StatsSessionManager sessionManager = new StatsSessionManager(configManager);
	private final TrackerLocator trackerLocator = new TrackerLocator(sessionManager);
	private final ThreadPoolTaskService taskService = new ThreadPoolTaskService();

	public static DefaultStatsManager createWithDefaults() {
		return new DefaultStatsManager();
	}

	public StatsConfigManager getConfigManager() {
		return configManager;
	}

	public StatsSessionManager getSessionManager() {
		return sessionManager;
	}

	public TrackerLocator getTrackerLocator() {
		return trackerLocator;
	}

	public void shutdown() {
		taskService.shutdown();
	}
}
