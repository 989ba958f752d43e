/*
 * Checks that a config value parses as a java.net.URI. Missing or malformed values are reported
 * with fixed texts, and URI syntax errors through the localized msgKey.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Localized;

import java.net.URI;
import java.net.URISyntaxException;

public class URIValidator implements ConfigValidator {

	private final String key;
	private final String msgKey;

	public URIValidator(String key, String msgKey) {
		this.key = key;
		this.msgKey = msgKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		boolean ret = false;
		try {
			// The URI constructor only checks syntax, so relative references such as "path/x" pass
			// as well as absolute ones, and the object is discarded.
			new URI(values.get(key));
			ret = true;
		} catch (ConfigValueFormatException e) {
			msg.addError(key, "Invalid value format!");
		} catch (ConfigValueMissingException e) {
			msg.addError(key, "Missing value!");
		} catch (URISyntaxException e) {
			// The parser's message is passed both into the formatted text and as the translation
			// argument.
			msg.addError(key, Localized.msg(msgKey, e.getMessage())).t(msgKey, e.getMessage());
		}
		return ret;
	}
}
