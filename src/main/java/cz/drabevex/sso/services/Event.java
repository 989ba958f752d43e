/*
 * Named event with an arbitrary payload, stamped with the wall-clock time in milliseconds when it
 * is constructed.
 */
package cz.drabevex.sso.services;

public class Event {
	private final long created = System.currentTimeMillis();
	private final String event;
	private final Object data;

	public Event(final String event, final Object data) {
		this.event = event;
		this.data = data;
	}

	public boolean createdAfter(long timeInMillis) {
		// The comparison is strict, so an event created exactly at timeInMillis does not count as
		// after it.
		return created > timeInMillis;
	}

	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @return the event
	 */
	public String getEvent() {
		return event;
	}
	
}
