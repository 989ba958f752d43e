/*
 * Fails with the caller's own error message, filed under the key, when the text that text returns
 * for the key is empty after trimming, so a value of spaces alone fails too.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * The value must not be missing or blank.
 */
public class NonEmptyStringValidator extends ConfigValidatorBase {

	private final String key;
	private final String errorMessage;

	public NonEmptyStringValidator(String key, String errorMessage) {
		this.key = key;
		this.errorMessage = errorMessage;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		if (text(values, key).trim().isEmpty()) {
			msg.addError(key, errorMessage);
			return false;
		}
		return true;
	}
}
