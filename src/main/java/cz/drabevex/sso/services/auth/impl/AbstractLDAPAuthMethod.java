/*
 * Base for LDAP-backed methods, holding the enabled flag and the connector. Its diagnose() looks
 * for any person entry under the connector's search base and records problems in the given
 * Messages under 'connector/<id>'.
 */
package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.LDAPConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLDAPAuthMethod extends AbstractAuthMethod
{
	private static final Logger log = LoggerFactory.getLogger(AbstractLDAPAuthMethod.class);

	/**
	 * Subclasses read enabled and connector directly, and isEnabled exposes the same flag.
	 */
	protected final boolean enabled;
	protected final LDAPConnector connector;

	public AbstractLDAPAuthMethod(boolean enabled, LDAPConnector connector)
	{
		super();
		this.enabled = enabled;
		this.connector = connector;
	}


	public boolean diagnose(LDAPConnection conn, Messages msgs)
	{
		boolean ret = true;
		int searchScope = LDAPConnection.SCOPE_SUB;
		String searchBase = connector.getSearchBase();
		String searchFilter = "(objectClass=person)";
		String[] attrs = new String[] { "cn" };

		if (log.isDebugEnabled())
		{
			log.debug("find user matching: " + searchFilter + " in " + searchBase);
		}

		// One result is enough to show that users can be read, so results are capped at 1. Alias
		// dereferencing follows the connector setting.
		LDAPSearchConstraints c = new LDAPSearchConstraints();
		c.setMaxResults(1);
		c.setDereference(connector.getDerefAliases().getValue());
		try
		{
			LDAPSearchResults results = conn.search(searchBase, searchScope, searchFilter, null, false, c);

			// Finding no entries records an error but leaves the result true; only an
			// LDAPException makes diagnose return false.
			if (!results.hasMore())
			{
				msgs.addError("connector/" + connector.getID(), "No users found using " + getName() + " authentication method on connector '"
						+ connector.getID() + "'! Check LDAP settings and kshield manager user access rights.");
			}
		}
		catch (LDAPException e)
		{
			msgs.addError("connector/" + connector.getID(), "LDAP error '" + LDAP.errorMessage(e) + "' while testing " + getName()
					+ " authentication method on connector '" + connector.getID() + "'! Check LDAP settings and kshield manager user access rights.");
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}
}
