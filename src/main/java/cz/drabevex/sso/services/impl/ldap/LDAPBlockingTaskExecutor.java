/*
 * Runs each task at once on the caller's thread, so execute returns only after the task ends;
 * shutdown has nothing to release.
 */
package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.sso.services.LDAPTaskExecutor;

public class LDAPBlockingTaskExecutor implements LDAPTaskExecutor {
	
	public void execute(Runnable task) {
		task.run();
	}
	
	public void shutdown() {
	}

}
