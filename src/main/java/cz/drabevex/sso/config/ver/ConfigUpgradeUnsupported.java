/*
 * Signals a configuration-value error, forwarding the offending key and message unchanged to
 * ConfigValueException.
 */
package cz.drabevex.sso.config.ver;

import cz.drabevex.libs.config.ConfigValueException;

public class ConfigUpgradeUnsupported extends ConfigValueException {
	private static final long serialVersionUID = 3168050232758418381L;

	public ConfigUpgradeUnsupported(String key, String message) {
		super(key, message);
	}
}
