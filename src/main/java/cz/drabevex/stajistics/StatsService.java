/*
 * Applies a StatsConfiguration when constructed, then routes save and load to a StatsStore,
 * passing stajistics' global config manager and tracker locator. It also owns the timer for
 * periodic saving.
 */
package cz.drabevex.stajistics;

import java.util.Timer;

import org.stajistics.Stats;

public class StatsService  {
	
	/**
	 * The timer's thread is created with the service and is not a daemon, so it keeps running
	 * until cancelled.
	 */
	private final Timer saveTimer = new Timer();
	private final StatsConfiguration config;
	private final StatsStore store;
	
	public StatsService(StatsConfiguration config, StatsStore store) {
		this.config = config;
		this.store = store;
		this.config.init();
	}

	public void scheduleAutoSave(long intervalInSeconds) {
		if (intervalInSeconds > 0) {
			// Seconds are turned into milliseconds for both the delay and the period; 60 gives a
			// first save after 60000 ms, then one every 60000 ms.
			saveTimer.schedule(new StatsSaveTask(this), intervalInSeconds * 1000, intervalInSeconds * 1000);
		} else {
			// Cancelling is final: this timer can't schedule again, and a later positive call
			// throws IllegalStateException.
			saveTimer.cancel();
		}
	}

	public void save() {
		store.save(Stats.getConfigManager(), Stats.getManager().getTrackerLocator());
	}
	
	public void load() {
		store.load(Stats.getConfigManager(), Stats.getManager().getTrackerLocator());
	}

}
