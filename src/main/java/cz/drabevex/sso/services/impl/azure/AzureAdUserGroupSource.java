/*
 * Exposes an Azure AD connector's groups as a source for dynamic user groups, returning the
 * connector's group listing and the connector itself.
 */
package cz.drabevex.sso.services.impl.azure;

import cz.drabevex.apacheds.LDAPObject;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.dynamicgroups.UserGroupSource;

import java.util.List;

public class AzureAdUserGroupSource implements UserGroupSource {

	private final AzureAdConnector connector;

	public AzureAdUserGroupSource(AzureAdConnector connector) {
		this.connector = connector;
	}

	@Override
	public List<LDAPObject> readGroups(Messages msg) throws InvalidParamException {
		// Passes an empty string as the first argument and returns only the listing's result list.
		return connector.listGroups("", msg).getResults();
	}

	@Override
	public DirectoryConnector getConnector() {
		return connector;
	}

}
