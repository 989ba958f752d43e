/*
 * Connects to the configured LDAP servers and checks that each attribute name in a configured list
 * has a definition in the server's schema. validate opens the connection through
 * LDAPValidator.connect, fetches the schema once and passes each name to checkAttributeSchema,
 * which adds an error for an undefined one. Configuration and LDAP errors are reported against the
 * keys the user can fix.
 */
package cz.drabevex.sso.config;

import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSchema;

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

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Validates if defined LDAP server has schema supporting definitions of defined attributes
 */
public class LDAPSchemaValidator extends ConfigValidatorBase
{
	private final String serversKey;
	private final String usernameKey;
	private final String passwordKey;
	private final String attributeListKey;

	public LDAPSchemaValidator(
		String serversKey,
		String usernameKey,
		String passwordKey,
		String attributeListKey)
	{
		this.serversKey = serversKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
		this.attributeListKey = attributeListKey;
	}

	/**
	 * Starts from true and ANDs in each attribute result, so every missing attribute gets its own
	 * error instead of stopping at the first; if the configured value is not a List nothing is
	 * checked and the result stays true.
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
			List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);

			Messages connMessages = new Messages();
			conn = LDAPValidator.connect(servers, username, password, 60, TimeUnit.SECONDS, connMessages);

			if (conn == null)
			{
				msg.add(connMessages, serversKey);
			}
			else
			{
				Object val = values.getValue(attributeListKey);
				ret = true;
				// The schema is read once for the whole list, from the schema DN the server
				// reports.
				LDAPSchema schema = conn.fetchSchema(conn.getSchemaDN());
				// fetch definitions and check attribute existence
				if (val instanceof List)
				{
					for (Object v : (List<?>)val)
					{
						String strVal = v.toString();
						// x-memberof is skipped in any letter case and never looked up in the
						// schema.
						if("x-memberof".equalsIgnoreCase(strVal)) continue;
						ret &= this.checkAttributeSchema(schema, strVal, msg);
					}
				}
				conn.disconnect();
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
			// The result code decides where the error appears: connect errors on the servers key,
			// bad credentials on username and password, other codes on all three.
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
			// Closes any opened connection on every exit, ignoring disconnect errors, which cannot
			// change the result.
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

	/**
	 * Returns false and records an error on the attribute list key when the schema has no
	 * definition for the name.
	 */
	private boolean checkAttributeSchema(LDAPSchema schema, String attribute, Messages msg)
	{
		boolean ret = true;
		LDAPAttributeSchema attrSchema = schema.getAttributeSchema(attribute);
		if (attrSchema == null)
		{
			msg.addError(attributeListKey, "Attribute '" + attribute + "' definition not found in LDAP schema!").addKey(attributeListKey);
			ret = false;
		}

		return ret;
	}

}
