/*
 * Storage back end for StatsService: load restores and save persists the sessions of the
 * configured keys, given the global config manager and tracker locator.
 */
package cz.drabevex.stajistics;

import org.stajistics.StatsConfigManager;
import org.stajistics.tracker.TrackerLocator;

public interface StatsStore {
	
	public void load(StatsConfigManager configManager, TrackerLocator trackerLocator);
	
	public void save(StatsConfigManager configManager, TrackerLocator trackerLocator);
	
}
