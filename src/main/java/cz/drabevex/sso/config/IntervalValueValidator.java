/*
 * Accepts an integer setting only when it lies between min and max inclusive after both bounds are
 * multiplied by coef; any other value, or a missing or malformed one, adds an error to Messages
 * and returns false.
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

/**
 * Checks if value of given key is in defined interval.
 */
public class IntervalValueValidator implements ConfigValidator
{
	private final String key;
	private final int min;
	private final int max;
	private final String msgKey;
	/**
	 * Scale applied to both bounds; for example min 1, max 60 and coef 60 accept 60 through 3600.
	 */
	private final int coef;

	public IntervalValueValidator(String key, int min, int max, int coef, String msgKey)
	{
		this.key = key;
		this.min = min;
		this.max = max;
		this.coef = coef;
		this.msgKey = msgKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
	{
		boolean ret = false;
		try
		{
			int val = values.getInt(key);
			if (val >= ((min) * coef) && val <= ((max) * coef))
			{
				ret = true;
			}
			else
			{
				// The message is filled with min and max as given to the constructor, not with the
				// scaled bounds.
				msg.addError(key, Localized.msg(msgKey, min, max)).t(msgKey, min, max);
			}
		}
		catch (ConfigValueFormatException e)
		{
			msg.addError(key, "Invalid value format!");
		}
		catch (ConfigValueMissingException e)
		{
			msg.addError(key, "Missing value!");
		}

		return ret;
	}
}
