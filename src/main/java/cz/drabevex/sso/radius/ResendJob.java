package cz.drabevex.sso.radius;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resend timed-out packets.
 */
class ResendJob implements Runnable {

	private final static Logger log = LoggerFactory.getLogger(ResendJob.class);

	private final RadiusAccountingClient service;

	private final int maxRetryCount;

	ResendJob(RadiusAccountingClient service, int maxRetryCount) {
		this.service = service;
		this.maxRetryCount = maxRetryCount;
	}

	@Override
	public void run() {
		// Entries are removed through the iterator, so the service's map shrinks during the loop.
		Iterator<ActiveRequest> it = service.getActiveRequests().values()
				.iterator();
		while (it.hasNext()) {
			ActiveRequest req = it.next();
			if (req.timeout() && !req.isDone()) {
				if (log.isDebugEnabled())
					log.debug("retry req for packet #" + req.getId() + " ("
							+ req.getRetryNumber() + ")");
				// Reschedule is checked before the packet is resent. A request that hits the retry
				// limit is not sent again; it is removed and reported as timed out.
				if (!req.reschedule(maxRetryCount)) {
					it.remove();
					service.timedOut(req);
				} else {
					service.sendPacket(req);
				}
			}
		}
	}

}
