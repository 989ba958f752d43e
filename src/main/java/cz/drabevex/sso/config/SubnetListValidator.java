/*
 * Checks that every entry under a multi-value config key parses as a subnet. It stops at the first
 * bad entry with an error showing the entry, the parser's message and two accepted formats.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.sso.services.Subnet;

import java.util.List;

public class SubnetListValidator implements ConfigValidator {

	private final String valueKey;

	public SubnetListValidator(String valueKey) {
		this.valueKey = valueKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		try {
			List<String> subnetStrings = values.getValues(valueKey);
			for (String subnetString : subnetStrings) {
				try {
					Subnet.parse(subnetString);
				} catch (Exception e) {
					msg.addError("Invalid subnet format '" + subnetString + "' - " + e.getMessage() + "! Should be for example \"192.168.0.0/24\" or \"172.22.0.0/255.255.0.0\".").addKey(valueKey);
					return false;
				}
			}
			// Also reached for an empty list, which therefore passes.
			return true;
		} catch (ConfigValueMissingException e) {
			// A missing key fails without adding any message.
			return false;
		}
	}
}
