/*
 * Checks one integer setting against a range that includes both ends and reports each failure
 * under that key, with an English message and a translation key. An unreadable or missing value
 * also fails, with its own message.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * The value must be a number from min to max (both included).
 */
public class IntValueValidator implements ConfigValidator {

	private final String key;
	private final int min;
	private final int max;

	public IntValueValidator(String key, int min, int max) {
		this.key = key;
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		try {
			// getInt throws the format or missing exceptions that are handled below; with min 1
			// and max 10, the values 0 and 11 fail and 1 and 10 pass.
			int val = values.getInt(key);
			if (val < min || val > max) {
				msg.addError(key, "Value must be from " + min + " to " + max + "!").t("cfg.err.outofrange", min, max);
				return false;
			}
			return true;
		} catch (ConfigValueFormatException e) {
			msg.addError(key, "Invalid value format!").t("cfg.err.valueformat");
		} catch (ConfigValueMissingException e) {
			msg.addError(key, "Missing value!").t("cfg.err.valuemissing");
		}
		return false;
	}
}
