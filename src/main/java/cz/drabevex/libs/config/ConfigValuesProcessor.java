package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * Adjusts submitted values before a section validates or sets them.
 */
public interface ConfigValuesProcessor {

	void process(ConfigValues vals, Messages msg);
}
