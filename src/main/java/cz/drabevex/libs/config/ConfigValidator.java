package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * Checks the values about to be set to a section; problems go to msg.
 */
public interface ConfigValidator {

	boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg);
}
