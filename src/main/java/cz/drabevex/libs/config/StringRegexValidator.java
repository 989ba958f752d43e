/*
 * Tests the key's text against a pattern compiled once in the constructor, using matches, so the
 * whole text must match; on failure the caller's message is filed under the key.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.util.regex.Pattern;

/**
 * The whole value must match the regular expression; a missing value counts as empty.
 */
public class StringRegexValidator extends ConfigValidatorBase {

	private final String key;
	private final Pattern pattern;
	private final String errorMessage;

	public StringRegexValidator(String key, String regex, String errorMessage) {
		this.key = key;
		// An invalid expression throws PatternSyntaxException here, when the validator is built,
		// not later when it validates.
		this.pattern = Pattern.compile(regex);
		this.errorMessage = errorMessage;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String val = text(values, key);
		if (!pattern.matcher(val).matches()) {
			msg.addError(key, errorMessage);
			return false;
		}
		return true;
	}
}
