/*
 * Carries a client message from the API; isValid accepts it only when both the recipient and the
 * text are non-blank, while id and sender may stay empty.
 */
package cz.drabevex.sso.services;

import org.apache.commons.lang.StringUtils;

/**
 * A message for a user's client, posted to the API (sendClientMessage).
 */
public class ClientMessage {

	private String id;
	private String from;
	private String to;
	private String message;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Blank means null, empty or whitespace-only, as StringUtils.isNotBlank decides.
	 */
	public boolean isValid() {
		return StringUtils.isNotBlank(to) && StringUtils.isNotBlank(message);
	}
}
