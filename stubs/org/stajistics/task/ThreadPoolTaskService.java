/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.stajistics.StatsProperties;

/**
 * The manager's worker pool, sized by the properties "&lt;class name&gt;.corePoolSize" and ".maxPoolSize".
 */
public class ThreadPoolTaskService {

	private final ThreadPoolExecutor executor;

	public ThreadPoolTaskService() {
		String prefix = ThreadPoolTaskService.class.getName();
		int maxPoolSize = StatsProperties.getIntegerProperty(prefix + ".maxPoolSize", 5);
		int corePoolSize = Math.min(StatsProperties.getIntegerProperty(prefix + ".corePoolSize", 1), maxPoolSize);
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public void shutdown() {
		executor.shutdown();
	}
}
