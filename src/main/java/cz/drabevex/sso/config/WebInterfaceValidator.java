/*
 * Prevents saving a webHost section in a way that leaves no enabled instance with admin enabled.
 * validate reads the pending flags. Only if this section's enabled or adminEnabled flag is false
 * does it count the other instances through the public willDisableLastAdmin, which the remove
 * validator also uses.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;

import java.util.List;

public class WebInterfaceValidator implements ConfigValidator {
	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		boolean ret = true;
		try {
			if (willDisableLastAdmin(config, section, values, msg)) {
				ret = false;
			}
		} catch (ConfigValueFormatException | ConfigValueMissingException e) {
			msg.addError(e.getKey(), e.getMessage());
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns true and adds an error when the pending values turn this section off as an admin
	 * host and no other qualifying instance exists.
	 */
	private static boolean willDisableLastAdmin(Config config, ConfigSection section, ConfigValues values, Messages msg) throws ConfigValueFormatException, ConfigValueMissingException {
		boolean ret = false;
		boolean enabled = true;
		String msgKey = "enabled";
		if (!values.getBoolean("adminEnabled")) {
			msgKey = "adminEnabled";
			enabled = false;
		}
		// Checked second, so when both flags are false the error is attached to the enabled field.
		if (!values.getBoolean("enabled")) {
			msgKey = "enabled";
			enabled = false;
		}
		if (!enabled) {
			ret = willDisableLastAdmin(config, section);
			if (ret) {
				msg.addError(msgKey, "m:cfg.err.webHost.mustEnableAdmin");
			}
		}
		return ret;
	}

	/**
	 * Counts webHost instances whose stored enabled and adminEnabled flags are both true, leaving
	 * out the changed one by instance ID, and returns true when that count is zero. E.g. with
	 * hosts A and B both fully enabled, changing B leaves A, so the result is false.
	 */
	public static boolean willDisableLastAdmin(Config config, ConfigSection changedSection) {
		boolean ret = false;
		int remainingAdminInstances = 0;
		List<ConfigSection> instances = config.getInstances("webHost");
		for (ConfigSection inst : instances) {
			if (inst.getBoolean("adminEnabled") && inst.getBoolean("enabled") && !inst.getInstanceID().equals(changedSection.getInstanceID())) {
				remainingAdminInstances++;
			}
		}
		if (remainingAdminInstances == 0)
			ret = true;
		return ret;
	}
}
