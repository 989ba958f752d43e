/*
 * Compares the two texts exactly, with case and whitespace counting, and on a mismatch files one
 * error on the repeat field that also names the password field.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * The new password and its repetition must be the same.
 */
public class PasswordChangeValidator extends ConfigValidatorBase {

	private final String passwordKey;
	private final String repeatKey;
	/**
	 * The default carries the m: prefix that JsonUtils also puts on label resource keys;
	 * errorMessage replaces it and returns this for chaining.
	 */
	private String message = "m:cfg.err.passmatch";

	public PasswordChangeValidator(String passwordKey, String repeatKey) {
		this.passwordKey = passwordKey;
		this.repeatKey = repeatKey;
	}

	public PasswordChangeValidator errorMessage(String message) {
		this.message = message;
		return this;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String password = text(values, passwordKey);
		if (!password.equals(text(values, repeatKey))) {
			msg.addError(repeatKey, message).addKey(passwordKey);
			return false;
		}
		return true;
	}
}
