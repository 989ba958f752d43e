/*
 * Rejects a value that another instance of the same section template already holds. It resolves
 * the template and lists every instance created from it. The pending value is compared with each
 * other instance's stored value, adding one error at the first match.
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

public class UniqueInstanceValueValidator implements ConfigValidator {

	private final String valueKey;

	public UniqueInstanceValueValidator(String valueKey) {
		this.valueKey = valueKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		boolean ret = true;
		// A template is checked against its own instances and a non-template section uses its
		// source template; with neither there is nothing to compare, so the check passes.
		ConfigSection template = section.isTemplate() ? section : section.getSrcTemplate();
		if (template != null) {
			try {
				String val = values.get(valueKey);
				List<ConfigSection> instances = config.getGroupInstances(template.getKey());
				for (ConfigSection csi : instances) {
					String ival = csi.get(valueKey);
					// The identity test skips the section being validated; e.g. if instances A and
					// B both hold "x" and B is saved with "x", B fails because of A.
					if (csi != section && val.compareTo(ival) == 0) {
						msg.addError(valueKey, "m:cfg.err.sectionval.notunique").addKey(valueKey);
						ret = false;
						break;
					}
				}
			} catch (ConfigValueFormatException e) {

			} catch (ConfigValueMissingException e) {

			}
		}
		return ret;
	}
}
