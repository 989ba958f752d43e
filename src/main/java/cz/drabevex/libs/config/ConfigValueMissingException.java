/*
 * Raised when a key has no value, neither a given nor a current one. The message names the key.
 */
package cz.drabevex.libs.config;

public class ConfigValueMissingException extends ConfigValueException {
	private static final long serialVersionUID = 1L;

	public ConfigValueMissingException(String key) {
		super(key, "Missing value '" + key + "'!");
	}
}
