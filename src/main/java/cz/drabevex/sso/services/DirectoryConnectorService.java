package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Messages;

import java.util.List;

/**
 * Registry of identity sources; a connector is looked up by its getID() value.
 */
public interface DirectoryConnectorService {

	/**
	 * Pridava zdroj identit.
	 * @param dao
	 */
	void addConnector(DirectoryConnector dao);

	/**
	 * @param id
	 * @return
	 */
	DirectoryConnector getConnector(String id);

	/**
	 * Vraci seznam vsech resourcu v SSO.
	 */
	List<DirectoryConnector> getConnectors();

	/**
	 * Vraci prazdny seznam, pokud zadny connectory nejsou.
	 * @return
	 */
	List<DirectoryConnector> getEnabledConnectors();
	
	/**
	 * Zavola diagnotiku connectoru
	 * @param resourceID
	 * @param messages
	 */
	void diagnose(String resourceID, Messages messages);
	
}
