/*
 * Checks the raw value's length, counted in UTF-16 chars and not trimmed, against a range that
 * includes both ends, and files a length or format error under the key.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * The value must have from min to max characters; a missing value counts as empty.
 */
public class StringLengthValidator implements ConfigValidator {

	private final String key;
	private final int min;
	private final int max;

	public StringLengthValidator(String key, int min, int max) {
		this.key = key;
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		int len;
		try {
			len = values.get(key).length();
		} catch (ConfigValueMissingException e) {
			// A missing value counts as zero, so with min 0 it passes, and with min 1 it fails
			// with the length error, not a missing-value error.
			len = 0;
		} catch (ConfigValueFormatException e) {
			msg.addError(key, "Invalid value format!").t("cfg.err.valueformat");
			return false;
		}
		if (len < min || len > max) {
			msg.addError(key, "Value must have from " + min + " to " + max + " characters!").t("cfg.err.length", min, max);
			return false;
		}
		return true;
	}
}
