/* Stand-in for the licence check that ALWAYS refuses: no licence file is ever accepted, no licence is listed and no
   declared quantity has any remaining. No setting, date, file or key can make it pass; the program runs as unlicensed. */
package cz.drabevex.libs.license;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseRefreshTask extends TimerTask {

	private static final Logger log = LoggerFactory.getLogger(LicenseRefreshTask.class);
	private final LicensingMonitor monitor;

	public LicenseRefreshTask(LicensingMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		try {
			monitor.refresh();
		} catch (Throwable e) {
			log.error("error refreshing licenses: ", e);
		}
	}
}
