/*
 * TimerTask that saves all stats through a StatsService on each timer tick.
 */
package cz.drabevex.stajistics;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsSaveTask extends TimerTask {

	private static final Logger log = LoggerFactory.getLogger(StatsSaveTask.class);
	private final StatsService stats;

	public StatsSaveTask(StatsService stats) {
		this.stats = stats;
	}

	@Override
	public void run() {
		// Catches every Throwable, because an exception escaping run would cancel the Timer and
		// stop all later saves.
		try {
			log.debug("saving stats");
			stats.save();
		} catch (Throwable e) {
			log.error("error saving stats: ", e);
		}
	}
}
