/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics;

import org.stajistics.session.recorder.DataRecorderFactory;
import org.stajistics.tracker.TrackerFactory;

public class StatsConfigBuilder {

	private final StatsConfigManager configManager;
	private TrackerFactory<?> trackerFactory;
	private DataRecorderFactory dataRecorderFactory;

	StatsConfigBuilder(StatsConfigManager configManager) {
		this.configManager = configManager;
	}

	public StatsConfigBuilder withTrackerFactory(TrackerFactory<?> trackerFactory) {
		this.trackerFactory = trackerFactory;
		return this;
	}

	public StatsConfigBuilder withDataRecorderFactory(DataRecorderFactory dataRecorderFactory) {
		this.dataRecorderFactory = dataRecorderFactory;
		return this;
	}

	public void setConfigFor(StatsKey key) {
		configManager.setConfig(key, new StatsConfig(trackerFactory, dataRecorderFactory));
	}
}
