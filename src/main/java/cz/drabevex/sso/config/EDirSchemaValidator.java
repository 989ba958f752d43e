/*
 * Checks that an LDAP server's schema defines the auxiliary class and attributes the SSO module
 * stores on users, plus the hardware-token class and attributes when that feature is on. Names
 * come either from fixed defaults or from configuration, depending on the custom-attributes flag.
 * The connection is made through LDAPValidator.connect and the schema lookup itself is done by
 * EDIRUtils.checkEDirSchema. Configuration and LDAP errors become Messages entries tied to the
 * keys the user must correct, and any opened connection is closed in finally.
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
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.libs.util.Get;
import cz.drabevex.sso.services.auth.impl.EDIRUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Validates if defined LDAP server has schema supporting definition of class and attributes used by SSO module.
 */
public class EDirSchemaValidator extends ConfigValidatorBase
{
	/**
	 * Fields store ConfigValues key names; the class and attribute names they point to are
	 * resolved on each validate call.
	 */
	private final String serversKey;
	private final String usernameKey;
	private final String passwordKey;
	private final String tokenAttributeKey;
	private final String networkAddressAttributeKey;
	private final String auxiliaryClassNameKey;
	private final String customAttributesKey;
	private final String hwTokenEnabledKey;
	private final String permTokenIDAttributeKey;
	private final String tempTokenIDAttributeKey;
	private final String tokenIDAuxiliaryClassNameKey;


	public EDirSchemaValidator(
		String serversKey,
		String usernameKey,
		String passwordKey,
		String customAttributesKey,
		String auxiliaryClassNameKey,
		String networkAddressAttributeKey,
		String tokenAttributeKey,
		String hwTokenEnabledKey,
		String permTokenIDAttributeKey,
		String tempTokenIDAttributeKey,
		String tokenIDAuxiliaryClassNameKey)
	{
		this.serversKey = serversKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
		this.customAttributesKey = customAttributesKey;
		this.auxiliaryClassNameKey = auxiliaryClassNameKey;
		this.networkAddressAttributeKey = networkAddressAttributeKey;
		this.tokenAttributeKey = tokenAttributeKey;
		this.hwTokenEnabledKey = hwTokenEnabledKey;
		this.permTokenIDAttributeKey = permTokenIDAttributeKey;
		this.tempTokenIDAttributeKey = tempTokenIDAttributeKey;
		this.tokenIDAuxiliaryClassNameKey = tokenIDAuxiliaryClassNameKey;

	}

	/**
	 * Returns true only when a connection is made and EDIRUtils.checkEDirSchema reports success;
	 * every caught error leaves the result false.
	 */
	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
	{
		boolean ret = false;
		LDAPConnection conn = null;
		try
		{
			String username = values.get(usernameKey);
			String password = values.get(passwordKey);
			boolean customAttributes = values.getBoolean(customAttributesKey);
			String auxiliaryClassName;
			String networkAddressAttribute;
			String tokenAttribute;
			// Default mode uses the fixed class and attribute names; configured names are read
			// only in custom mode.
			if(!customAttributes)
			{
				auxiliaryClassName = "tdpSSOUser";
				networkAddressAttribute = "tdpSSONetworkAddress";
				tokenAttribute = "tdpSSOToken";
			}
			else
			{
				auxiliaryClassName = values.get(auxiliaryClassNameKey);
				// Attribute names are taken with Get.nonEmptyString from the raw value map rather
				// than through values.get, unlike the class name above.
				tokenAttribute = Get.nonEmptyString(values.getValues(), tokenAttributeKey);
				networkAddressAttribute = Get.nonEmptyString(values.getValues(), networkAddressAttributeKey);
			}
			boolean hwtokenEnabled = values.getBoolean(hwTokenEnabledKey);
			String permTokenAttribute = values.get(permTokenIDAttributeKey);
			String tempTokenAttribute = values.get(tempTokenIDAttributeKey);
			String tokenAuxiliaryClassName = values.get(tokenIDAuxiliaryClassNameKey);

			// With hardware tokens off, all three token names become empty strings whatever was
			// read above, so checkEDirSchema receives blanks for them.
			if(hwtokenEnabled)
			{
				permTokenAttribute = values.get(permTokenIDAttributeKey);
				tempTokenAttribute = values.get(tempTokenIDAttributeKey);
				tokenAuxiliaryClassName = values.get(tokenIDAuxiliaryClassNameKey);
			}
			else
			{
				permTokenAttribute = "";
				tempTokenAttribute = "";
				tokenAuxiliaryClassName = "";
			}

			List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);

			// Connection problems collect in their own Messages and are copied under the servers
			// key only if no connection results.
			Messages connMessages = new Messages();
			conn = LDAPValidator.connect(servers, username, password, 60, TimeUnit.SECONDS, connMessages);

			if (conn == null)
			{
				msg.add(connMessages, serversKey);
			}
			else
			{
				if (EDIRUtils.checkEDirSchema(null, conn, auxiliaryClassName, networkAddressAttribute, tokenAttribute, permTokenAttribute, tempTokenAttribute, tokenAuxiliaryClassName, msg)) ret = true;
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
		catch (LDAPException e)
		{
			// The result code picks which keys show the error: a connect error points at the
			// servers, bad credentials at username and password, any other code at all three.
			if (e.getResultCode() == LDAPException.CONNECT_ERROR)
			{
				msg.addError(LDAP.errorMessage(e)).addKey(serversKey);
			}
			else if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS)
			{
				msg.addError(LDAP.errorMessage(e)).addKey(usernameKey).addKey(passwordKey);
			}
			else
			{
				msg.addError(LDAP.errorMessage(e)).addKey(serversKey).addKey(usernameKey).addKey(passwordKey);
			}
		}
		finally
		{
			// Releases the connection on every exit path; a disconnect failure is swallowed
			// because it cannot change the validation result.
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
