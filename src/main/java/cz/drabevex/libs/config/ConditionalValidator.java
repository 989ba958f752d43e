package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * Runs a validator only while a condition on another value holds: with a value given, that the
 * value of key equals it; without, that the value of key is set (not blank and not "false"). A
 * missing value counts as empty.
 */
public class ConditionalValidator extends ConfigValidatorBase {

	private final String key;
	private final String value;
	private final ConfigValidator validator;
	private boolean negated;

	public ConditionalValidator(String key, ConfigValidator validator) {
		this(key, null, validator);
	}

	public ConditionalValidator(String key, String value, ConfigValidator validator) {
		this.key = key;
		this.value = value;
		this.validator = validator;
	}

	/**
	 * Turns the condition around.
	 */
	public ConditionalValidator negate() {
		negated = !negated;
		return this;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String val = text(values, key);
		boolean holds = value != null ? value.equals(val) : !val.trim().isEmpty() && !"false".equalsIgnoreCase(val.trim());
		if (holds == negated) {
			return true;
		}
		return validator.validate(config, section, values, msg);
	}
}
