package cz.drabevex.libs.config;

/**
 * The configuration as a whole, or a change of it, is not acceptable.
 */
public class ConfigInvalidException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigInvalidException(String message) {
		super(message);
	}

	public ConfigInvalidException(String message, Throwable cause) {
		super(message, cause);
	}
}
