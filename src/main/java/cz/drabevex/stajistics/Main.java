/*
 * Demo run that configures key "testx" with a span tracker and the history recorder, loads earlier
 * stats, times a one-second span and saves. It then passes 0 to scheduleAutoSave, which cancels
 * the save timer instead of scheduling it.
 */
package cz.drabevex.stajistics;

import org.stajistics.Stats;
import org.stajistics.tracker.span.SpanTracker;

public class Main {
	
	public static void main(String[] args) {
		StatsStore store = new JSONStatsStore("d:/work/stajistics");
		StatsConfiguration config = new StatsConfiguration() {
			
			@Override
			public void init() {
		         // Runs inside StatsService's constructor, before load, so the key is configured
		         // when the sessions are restored.
		         Stats.buildConfig()
			    	.withTrackerFactory(SpanTracker.FACTORY)
			        .withDataRecorderFactory(HistoryDataRecorder.FACTORY)
			        .setConfigFor(Stats.newKey("testx"));
			}
		};
		StatsService statsService = new StatsService(config, store);
		statsService.load();
		SpanTracker tracker = Stats.getSpanTracker("testx");
		tracker.track();
		trySleep(1000);
		tracker.commit();
		statsService.save();
		// Cancelling ends the timer's thread, so the program can exit.
		statsService.scheduleAutoSave(0);
	}
	
	private static void trySleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

}
