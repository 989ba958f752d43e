package cz.drabevex.sso.config;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;

import java.util.List;

/**
 * Configuration helpers
 * 
 * 
 */
public final class ConfigUtils
{

	/**
	 * Returns a reference to a ConfigValue with the specified editorType, itemClass and config value.
	 * 
	 * @param config
	 *          The primary config object
	 * @param editorType
	 *          Value editor type
	 * @param itemClass
	 *          Value item class
	 * @param value
	 *          Value content
	 * @return The ref
	 */
	public static ConfigRef getFirstReference(Config config, String editorType, String itemClass, String value)
	{
		// Sections are searched in config order and values in section order; the first match is
		// returned.
		List<ConfigSection> sections = config.getSections();
		for (ConfigSection cs : sections)
		{
			if (cs.isTemplate())
			{ // don't look into templates
				continue;
			}

			List<ConfigValue> values = cs.getValues();
			for (ConfigValue cv : values)
			{
				// editorType, itemClass and value must not be null; the value's own fields may be
				// null and simply do not match.
				if (editorType.equals(cv.getEditorType()) && itemClass.equals(cv.getItemClass()) && value.equals(cv.getValue()))
				{
					return new ConfigRef(cs, cv);
				}
			}

		}
		// Null when no section other than a template holds a matching value.
		return null;
	}

	/**
	 * Static helpers only; no instances.
	 */
	private ConfigUtils()
	{
	};

}
