package cz.drabevex.sso.services;

/**
 * Executor of LDAP related tasks - either asynchronous or not
 */
public interface LDAPTaskExecutor {

	/**
	 * The task may run on the calling thread or asynchronously, so callers must not rely on
	 * either.
	 */
	void execute(Runnable r);

	void shutdown();
	
}
