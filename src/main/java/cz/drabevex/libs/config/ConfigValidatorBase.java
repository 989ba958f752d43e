package cz.drabevex.libs.config;

/**
 * Base of the validators, among them those that check values against an outside system (directory
 * servers, domain controllers).
 */
public abstract class ConfigValidatorBase implements ConfigValidator {

	/**
	 * The value of key as text; a missing or malformed value counts as empty.
	 */
	protected static String text(ConfigValues values, String key) {
		try {
			return values.get(key);
		} catch (ConfigValueException e) {
			return "";
		}
	}
}
