/*
 * Keeps, for each target, a circular buffer of recent events and a list of monitors, one per
 * session, so that a session can long-poll for events newer than its last read. send appends the
 * event under the lock and then signals the target's monitors. getEvents finds or creates the
 * session's monitor and collects the events created after that monitor's last access. If there are
 * none, it waits on the monitor outside the lock until it is signalled or the timeout runs out. A
 * single ReentrantLock guards both maps and each monitor's last-access time.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.logging.CircularBuffer;
import cz.drabevex.sso.services.Event;
import cz.drabevex.sso.services.EventService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventServiceImpl implements EventService {
	private final static Logger log = LoggerFactory.getLogger(EventServiceImpl.class);
	
	/**
	 * Reentrant because the private getEvents locks again while the public getEvents already holds
	 * it.
	 */
	private ReentrantLock access = new ReentrantLock();
	/**
	 * Buffers are created on first use with DEFAULT_BUFFER_CAPACITY (10) and are never removed.
	 */
	private Map<String, CircularBuffer<Event>> targetEvents = new HashMap<>();
	private Map<String, List<EventMonitor>> targetMonitors = new HashMap<>();
	private static int DEFAULT_BUFFER_CAPACITY = 10;

	@Override
	public void send(String target, Event event) {
		if(log.isDebugEnabled()) {
			log.debug("send " + JsonUtils.toString(event) + " to '" + target + "'");
		}
		access.lock();
		try {
			eventsFor(target).add(event);
			// Signalling comes after the add, so a monitor woken here finds the new event when it
			// reads the buffer again.
			signalMonitors(target);
		} finally {
			access.unlock();
		}
	}

	/**
	 * Package-private and unsynchronized: callers must hold access, because targetEvents is a
	 * plain HashMap.
	 */
	CircularBuffer<Event> eventsFor(String target) {
		CircularBuffer<Event> events = targetEvents.get(target);
		if(events == null) {
			events = new CircularBuffer<>(DEFAULT_BUFFER_CAPACITY);
			targetEvents.put(target, events);
		}
		return events;
	}

	private void signalMonitors(String target) {
		List<EventMonitor> monitors = targetMonitors.get(target);
		if(monitors != null) {
			for(EventMonitor monitor: monitors) {
				monitor.signal();
			}
		}
	}

	/**
	 * Find-or-create for a map of lists; like eventsFor, it relies on the caller holding access.
	 */
	private <T> List<T> ensureList(Map<String, List<T>> map, String target) {
		List<T> list = map.get(target);
		if(list == null) {
			list = new ArrayList<>(1);
			map.put(target, list);
		}
		return list;
	}

	@Override
	public List<Event> getEvents(String target, String session, Duration timeout) {
		List<Event> events = null;
		EventMonitor monitor = null;
		if(log.isDebugEnabled()) {
			log.debug("get events for '" + target + "'");
		}
		
		access.lock();
		try {
			monitor = ensureSessionMonitor(target, session);

			events = getEvents(target, monitor);
			if(log.isDebugEnabled()) {
				log.debug("queued events for '" + target + "' returned " + JsonUtils.toString(events));
			}
			
		} finally {
			access.unlock();
		}

		// Null means nothing newer than the monitor's last access was buffered, so the call blocks
		// until a send signals or the timeout passes.
		if(events == null) {
			if(log.isDebugEnabled()) {
				log.debug("no queued events for '" + target + "' - wait (" + timeout.toMillis() + " ms)");
			}
			// The deadline is fixed once, so each wake-up that finds nothing shortens the next
			// wait: with a 30 s timeout and an empty wake-up after 10 s, the next wait is 20 s.
			long deadline = System.nanoTime() + timeout.toNanos();
			Duration remaining = timeout;
			// A false result from wait ends the loop, and events is returned as null.
			while(monitor.wait(remaining)) {
				events = getEvents(target, monitor);
				log.debug("received events for '" + target + "' - " + JsonUtils.toString(events));
				remaining = Duration.ofNanos(deadline - System.nanoTime());
				if(events != null || remaining.isNegative() || remaining.isZero()) {
					break;
				}
			}
		}
		return events;
	}

	/**
	 * Collects the matching events in buffer iteration order and returns null rather than an empty
	 * list when none match.
	 */
	private List<Event> getEvents(String target, EventMonitor monitor) {
		access.lock();
		try {
			long now = System.currentTimeMillis();
			List<Event> ret = null;
			CircularBuffer<Event> events = targetEvents.get(target);
			if(events != null) {
				for(Event event: events) {
					if(event.createdAfter(monitor.getLastAccess())) {
						if(ret == null) {
							ret = new ArrayList<>();
						}
						if(log.isErrorEnabled()) {
							log.debug("found new event for '" + target + "' - " + JsonUtils.toString(event));
						}
						ret.add(event);
					} else {
						if(log.isErrorEnabled()) {
							log.debug("ignoring old event for '" + target + "' - " + JsonUtils.toString(event));
						}
					}
				}
			} else {
				if(log.isErrorEnabled()) {
					log.debug("no event buffer for '" + target + "' found -> no events");
				}
			}
			// lastAccess moves to the time taken before the scan even when nothing matched, so the
			// next read considers only events created after that time.
			monitor.setLastAccess(now);
			return ret;
		} finally {
			access.unlock();
		}
	}

	/**
	 * Linear search by session id under the caller's lock; a new monitor is appended for each
	 * unseen session and none is removed here.
	 */
	private EventMonitor ensureSessionMonitor(String target, String session) {
		List<EventMonitor> monitors = ensureList(targetMonitors, target);
		for(EventMonitor monitor: monitors) {
			if(session.equals(monitor.getSession())) {
				return monitor;
			}
		}
		EventMonitor monitor = new EventMonitor(session);
		monitors.add(monitor);
		return monitor;
	}
}
