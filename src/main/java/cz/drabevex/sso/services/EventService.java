/*
 * Sends events to a user and fetches that user's events by filter and maximum age.
 */
package cz.drabevex.sso.services;

import java.time.Duration;
import java.util.List;

public interface EventService {

	void send(String user, Event event);

	List<Event> getEvents(String user, String filter, Duration maxAge);

}
