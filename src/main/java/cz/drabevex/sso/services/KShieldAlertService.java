/*
 * Collects startup errors in one shared Messages instance and logs each error as it is recorded.
 * Callers can later copy all of them, or only those tagged with a given key, into their own
 * Messages.
 */
package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KShieldAlertService implements AlertService {

	private static final Logger log = LoggerFactory.getLogger(KShieldAlertService.class);
	private final Messages startupMessages = new Messages();

	@Override
	public void logStartupError(String key, String errorMessage, Exception e) {
		log.error(errorMessage, e);
		// The key attached here is what clearStartupErrors and the keyed getStartupMessages
		// overload match on.
		this.startupMessages.add(new Message(Message.Severity.ERROR, 0, "startup", errorMessage).addKey(key));
	}

	@Override
	public void clearStartupErrors(String key) {
		this.startupMessages.remove(key);
	}

	@Override
	public void getStartupMessages(Messages msg) {
		for (Message m : startupMessages.getMessages()) {
			msg.add(m);
		}
	}

	@Override
	public void getStartupMessages(Messages msg, String key) {
		for (Message m : startupMessages.getMessages()) {
			if (m.hasKey(key)) {
				msg.add(m);
			}
		}
	}

	@Override
	public Messages getStartupMessages() {
		// Returns the stored collection itself rather than a copy, so changes made by a caller
		// alter the recorded errors.
		return startupMessages;
	}

}
