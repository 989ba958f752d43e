/*
 * Rejects an interface address and port pair that another "if" instance already uses. Addresses
 * are compared after resolving host names with InetAddress, so a name and its literal address
 * count as the same. The instance being validated is skipped by its instance ID.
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

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;

public class ClientInterfacePortValidator implements ConfigValidator
{

	private final String addrKey;
	private final String portKey;

	public ClientInterfacePortValidator(String addrKey, String portKey)
	{
		this.addrKey = addrKey;
		this.portKey = portKey;
	}

	/**
	 * Package-private helper. On either config exception it records the error against the key and
	 * returns null instead of throwing.
	 */
	String getValue(ConfigValues config, String key, Messages msg)
	{
		String ret = null;
		try
		{
			ret = config.get(key);
		}
		catch (ConfigValueFormatException e)
		{
			msg.addError(key, "Invalid value format!").t("cfg.err.valueformat");
		}
		catch (ConfigValueMissingException e)
		{
			msg.addError(key, "Missing value!").t("cfg.err.valuemissing");
		}

		return ret;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
	{
		boolean ret = true;

		String addr = getValue(values, addrKey, msg);
		String port = getValue(values, portKey, msg);
		String ifID = section.getInstanceID();

		try
		{
			// The host string is replaced by its resolved literal address, so a host name and its
			// IP literal compare equal below.
			addr = InetAddress.getByName(addr).getHostAddress();

			// check uniqueness of server interface
			List<ConfigSection> ifInstances = config.getInstances("if");
			for (ConfigSection ifInstance : ifInstances)
			{
				if (Objects.equals(ifInstance.getInstanceID(), ifID))
					continue; // ignore duplicity of itself

				String ifAddr = ifInstance.get(addrKey);
				try
				{
					ifAddr = InetAddress.getByName(ifAddr).getHostAddress();
					if (ifAddr.equals(addr) && ifInstance.get(portKey).equals(port))
					{
						// Stops at the first clash, so only one addrinuse error is reported.
						msg.addError(portKey, "m:cfg.err.addrinuse");
						ret = false;
						break;
					}
				}
				catch (UnknownHostException e)
				{
					// If another instance's address cannot be resolved, this validation also
					// fails, and the error names that instance.
					msg.addError(Localized.msg("cfg.err.addrverfailed", ifInstance.getInstanceID(), ifAddr));
					ret = false;
					break;
				}
			}

		}
		catch (UnknownHostException e)
		{
			msg.addError(addrKey, "m:cfg.err.invalidhostname");
			ret = false;
		}

		return ret;
	}

}
