/*
 * Pairs a configuration section with a value, both fixed at construction, so a search can return
 * where a value was found together with the value itself.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;

/**
 * The configuration section & value reference
 * 
 * 
 */
public class ConfigRef
{

	private final ConfigSection section;
	private final ConfigValue value;

	public ConfigRef(ConfigSection section, ConfigValue value)
	{
		this.section = section;
		this.value = value;
	}

	public ConfigSection getSection()
	{
		return section;
	}

	public ConfigValue getValue()
	{
		return value;
	}

}
