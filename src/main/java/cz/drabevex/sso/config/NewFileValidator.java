/*
 * Fails validation when a file already exists at the base path under the configured name plus a
 * fixed extension. Problems go to Messages and make the result false.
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

import java.io.File;

public class NewFileValidator implements ConfigValidator {

	/**
	 * Localization key for the "file exists" error; its message is formatted with the absolute
	 * path.
	 */
	private final String msgKey;
	private final String filenameKey;
	private final String ext;
	private final String basePath;

	public NewFileValidator(String filenameKey, String ext, String basePath, String msgKey) {
		this.filenameKey = filenameKey;
		this.ext = ext;
		this.basePath = basePath;
		this.msgKey = msgKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		boolean ret = true;
		try {
			// The extension is appended directly to the name. For example, base "/data", value
			// "users" and ext ".xml" give "/data/users.xml".
			File file = new File(basePath, values.get(filenameKey) + ext);
			if (file.exists()) {
				ret = false;
				msg.addError(filenameKey, Localized.msg(msgKey, file.getAbsoluteFile())).addKey(filenameKey);
			}
		} catch (ConfigValueFormatException e) {
			// A malformed or missing name fails validation instead of passing it.
			ret = false;
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		} catch (ConfigValueMissingException e) {
			ret = false;
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		}
		return ret;
	}
}
