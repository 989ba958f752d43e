/*
 * Raised when a value's text or object cannot be converted to the required form.
 */
package cz.drabevex.libs.config;

public class ConfigValueFormatException extends ConfigValueException {
	private static final long serialVersionUID = 1L;

	public ConfigValueFormatException(String key, String message) {
		super(key, message);
	}
}
