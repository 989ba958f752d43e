package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * Runs the validators in order and stops at the first that fails.
 */
public class ValidatorChain implements ConfigValidator {

	private final ConfigValidator[] validators;

	public ValidatorChain(ConfigValidator... validators) {
		this.validators = validators;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		for (ConfigValidator v : validators) {
			if (!v.validate(config, section, values, msg)) {
				return false;
			}
		}
		return true;
	}
}
