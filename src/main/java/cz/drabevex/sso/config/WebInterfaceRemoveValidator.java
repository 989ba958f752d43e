/*
 * Blocks removal of a webHost section when no other instance with both enabled and adminEnabled
 * would remain, throwing with a message key.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigRemoveValidator;
import cz.drabevex.libs.config.ConfigSection;

public class WebInterfaceRemoveValidator implements ConfigRemoveValidator {
	@Override
	public void validate(Config config, ConfigSection section) throws ConfigInvalidException {
		// The match is by instance ID, so the section being removed is never counted as remaining.
		if (WebInterfaceValidator.willDisableLastAdmin(config, section)) {
			throw new ConfigInvalidException("m:cfg.err.webHost.mustEnableAdmin");
		}
	}
}
