/*
 * Requires two keys of the same section to hold different values, flagging both keys when they are
 * equal. The error text defaults to a message key and can be replaced through the fluent
 * errorMessage call.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;

public class UniqueValueValidator implements ConfigValidator {

	String referenceValueKey;
	String valueKey;

	String message = "m:err.value.notunique";

	public UniqueValueValidator(String referenceValueKey, String valueKey) {
		this.referenceValueKey = referenceValueKey;
		this.valueKey = valueKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		try {
			String refVal = values.get(referenceValueKey);
			String val = values.get(valueKey);
			// equals is case-sensitive, so "Admin" and "admin" count as different.
			if (refVal.equals(val))	{
				msg.addError(message).addKey(referenceValueKey).addKey(valueKey);
				return false;
			}
			return true;
		} catch (ConfigValueFormatException e) {
			// Missing or malformed values fail without adding a message.
			return false;
		} catch (ConfigValueMissingException e) {
			return false;
		}
	}

	/**
	 * Set message for test unique name. To override default message for current instance.
	 */
	public UniqueValueValidator errorMessage(String msg) {
		this.message = msg;
		return this;
	}
}
