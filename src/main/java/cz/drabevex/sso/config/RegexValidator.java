/*
 * Checks that a config value compiles as a java.util.regex pattern. On a syntax error it adds a
 * localized message built from msgKey, with the error description and the position where parsing
 * failed.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Localized;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexValidator implements ConfigValidator {

	private final String msgKey;
	private final String stringKey;

	public RegexValidator(String stringKey, String msgKey) {
		this.stringKey = stringKey;
		this.msgKey = msgKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		boolean ret = false;
		try {
			// The compiled pattern is discarded, since only whether compilation throws matters, so
			// an empty value passes.
			Pattern.compile(values.get(stringKey));
			ret = true;
		} catch (PatternSyntaxException e) {
			msg.addError(stringKey, Localized.msg(msgKey, e.getDescription(), e.getIndex()));
		} catch (ConfigValueException e) {
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		}
		return ret;
	}
}
