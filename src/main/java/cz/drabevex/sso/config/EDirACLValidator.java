/*
 * Checks, when the validateAcls flag is set, that the configured SSO account can use the SSO
 * attributes under a configured container on an eDirectory server. Account, container and
 * attribute names are read from ConfigValues through the key names given to the constructor. An
 * LDAP connection is opened with LDAPValidator.connect and the check itself is left to
 * EDIRUtils.checkAccessRights. Problems are reported into Messages and make the result false, and
 * any opened connection is closed in finally.
 */
package cz.drabevex.sso.config;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidatorBase;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.LDAPValidator;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.sso.services.auth.impl.EDIRUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Validates if SSO service has access rights to defined attributes in defined servers and containers.
 */
public class EDirACLValidator extends ConfigValidatorBase
{
	/**
	 * Each field holds a key name into ConfigValues, not the value itself, so values are read anew
	 * on each validate call.
	 */
	private final String serversKey;
	private final String usernameKey;
	private final String passwordKey;
	private final String containerKey;
	private final String networkAddressAttributeKey;
	private final String tokenAttributeKey;
	private final String customAttributesKey;
	private final String hwTokenEnabledKey;
	private final String permTokenIDAttributeKey;
	private final String tempTokenIDAttributeKey;

	public EDirACLValidator(
		String serversKey,
		String usernameKey,
		String passwordKey,
		String containerKey,
		String customAttributesKey,
		String networkAddressAttributeKey,
		String tokenAttributeKey,
		String hwTokenEnabledKey,
		String permTokenIDAttributeKey,
		String tempTokenIDAttributeKey
	)
	{
		this.serversKey = serversKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
		this.containerKey = containerKey;
		this.customAttributesKey = customAttributesKey;
		this.networkAddressAttributeKey = networkAddressAttributeKey;
		this.tokenAttributeKey = tokenAttributeKey;
		this.hwTokenEnabledKey = hwTokenEnabledKey;
		this.permTokenIDAttributeKey = permTokenIDAttributeKey;
		this.tempTokenIDAttributeKey = tempTokenIDAttributeKey;
	}

	/**
	 * Returns true only when validation is switched off or the access-rights check passes; a
	 * missing or badly formatted value is reported against its own key and yields false.
	 */
	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
	{
		boolean ret = false;
		LDAPConnection conn = null;
		try
		{
			// A false validateAcls value skips every later step, including the connection, and
			// counts as success.
			if (!values.getBoolean("validateAcls")) return true;
			String username = values.get(usernameKey);
			String password = values.get(passwordKey);
			String containerDN = values.get(containerKey);
			String networkAddressAttribute = values.get(networkAddressAttributeKey);
			String tokenAttribute = values.get(tokenAttributeKey);
			boolean customAttributes = values.getBoolean(customAttributesKey);
			// Without custom attributes the configured attribute names are ignored and the fixed
			// default names below are checked instead.
			if(customAttributes == false)
			{
				networkAddressAttribute = "tdpSSONetworkAddress";
				tokenAttribute = "tdpSSOToken";
			}
			boolean hwtokenEnabled = values.getBoolean(hwTokenEnabledKey);
			// Empty names stand for the hardware-token attributes when that feature is off, and
			// the token ID keys are then not read at all.
			String permTokenAttribute = "";
			String tempTokenAttribute = "";
			if(hwtokenEnabled)
			{
				permTokenAttribute = values.get(permTokenIDAttributeKey);
				tempTokenAttribute = values.get(tempTokenIDAttributeKey);
			}

			// Connection errors are gathered separately so that, on failure, they can be attached
			// to the servers key as a whole.
			Messages connMessages = new Messages();
			List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);
			conn = LDAPValidator.connect(servers, username, password, 60, TimeUnit.SECONDS, connMessages);

			if (conn == null)
			{
				msg.add(connMessages, serversKey);
			}
			else
			{
				// check attributes for user
				ret = EDIRUtils.checkAccessRights(null, conn, containerDN, username, networkAddressAttribute, tokenAttribute, permTokenAttribute, tempTokenAttribute, msg);
			}
		}
		catch (ConfigValueFormatException e)
		{
			msg.addError(e.getKey(), "Invalid value format!").t("cfg.err.valueformat");
		}
		catch (ConfigValueMissingException e)
		{
			msg.addError(e.getKey(), "Missing value!").t("cfg.err.valuemissing");
		}
		finally
		{
			// Runs on every exit, including the early return and caught errors, so an opened
			// connection is released; a failing disconnect is ignored because the result is
			// already decided.
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (LDAPException e)
				{
					// nothing to be done
				}
			}
		}

		return ret;
	}

}
