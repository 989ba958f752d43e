/*
 * Holds an LDAP user search validator whose constructor accepts attribute, base DN, filter and
 * scope without keeping any of them, and whose validate returns false for every configuration
 * given.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValues;

/**
 * Config validator for LDAP user search.
 */
public class LDAPUserSearchValidator implements ConfigValidator {

	public LDAPUserSearchValidator(String attribute, String baseDn, String filter, String scope) {
	}
	
	@Override
	public boolean validate(Config config, ConfigSection configSection, ConfigValues configValues, Messages messages) {
		return false;
	}
}
