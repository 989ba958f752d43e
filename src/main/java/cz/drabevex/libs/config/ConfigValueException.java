/*
 * Reports a value that cannot be read or set and carries its key. An optional localized message
 * can replace the plain message for display. getLocalizedMessage falls back to the plain message
 * when no localized text was given.
 */
package cz.drabevex.libs.config;

/**
 * A configuration value that cannot be read or set; the key names the value.
 */
public class ConfigValueException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String localizedMessage;

	public ConfigValueException(String key, String message) {
		this(key, message, null, null);
	}

	public ConfigValueException(String key, String message, String localizedMessage) {
		this(key, message, localizedMessage, null);
	}

	public ConfigValueException(String key, String message, String localizedMessage, Throwable cause) {
		super(message, cause);
		this.key = key;
		this.localizedMessage = localizedMessage;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String getLocalizedMessage() {
		// Null means no localized text was supplied.
		return localizedMessage != null ? localizedMessage : getMessage();
	}
}
