package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.sso.services.LDAPTaskExecutor;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a thread pool. When all maxPoolSize threads are busy, the caller's thread runs
 * the task, as LDAPBlockingTaskExecutor does.
 */
public class LDAPThreadedTaskExecutor implements LDAPTaskExecutor {

	private final ThreadPoolExecutor executor;

	public LDAPThreadedTaskExecutor(int corePoolSize, int maxPoolSize) {
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Tasks already handed over still run; new ones are refused.
	 */
	public void shutdown() {
		executor.shutdown();
	}

}
