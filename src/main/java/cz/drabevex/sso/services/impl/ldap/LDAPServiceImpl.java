/*
 * Resolves directory paths whose rightmost RDN is "connector=<id>" into a connector id and a DN
 * relative to that connector, then forwards list, read, search and token-update calls to the
 * matching DirectoryConnector. Connectors are looked up through the LDAPConnectorServiceImpl that
 * this class creates from config, exposes through getConnectorService and shuts down in stop().
 * Group resolution fans out over every enabled connector, and all connectors fill the same result
 * sets. Lookups of unknown connectors become InvalidParamException, except in the two-argument
 * resolveGroupMembers, which raises DirectoryException.
 */
package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.LDAPQueryResults;
import cz.drabevex.sso.services.LDAPService;
import cz.drabevex.sso.services.ServiceException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPServiceImpl implements LDAPService {

	private final static Logger log = LoggerFactory.getLogger(LDAPServiceImpl.class);

	/**
	 * The connector registry this service owns; every connector lookup in this class goes through
	 * it.
	 */
	private final LDAPConnectorServiceImpl authService;

	public LDAPServiceImpl(Config config) {
		authService = new LDAPConnectorServiceImpl(config);
	}

	@Override
	public ConnectorDn parseConnectorDn(String rdn) throws InvalidParamException {
		// LdapName indexes RDNs from the right, so for "uid=jo,ou=people,connector=main" index 0
		// is connector=main and getSuffix(1) yields "uid=jo,ou=people".
		LdapName ldn = toLdapName(rdn);
		if (ldn.size() == 0)
			throw new InvalidParamException("Empty relative DN!", "rdn");
		Rdn top = ldn.getRdn(0);
		if (!"connector".equalsIgnoreCase(top.getType()))
			throw new InvalidParamException("Invalid relative DN. No connector attribute found!", "rdn");
		String connectorId = top.getValue().toString();
		String relativeDn = ldn.getSuffix(1).toString();
		// the virtual connector has no search base
		String baseDn = "[virtual]".equals(connectorId) ? "" : getConnector(connectorId).getSearchBase();
		// With relative "uid=jo" and base "dc=ex,dc=com" the full DN is "uid=jo,dc=ex,dc=com". If
		// either part is empty they are joined without a comma, so "connector=main" alone gives
		// just the base, and the virtual connector gives just the relative DN. An unknown
		// connector id throws from getConnector before this point.
		String fdn = baseDn.isEmpty() || relativeDn.isEmpty() ? relativeDn + baseDn : relativeDn + "," + baseDn;
		ConnectorDn ret = new ConnectorDn(connectorId, relativeDn, fdn);
		return ret;
	}



	@Override
	public LDAPQueryResults list(String rdn, boolean multiConnector, Messages messages) throws InvalidParamException {
		ConnectorDn cdn = parseConnectorDn(rdn);
		// This overload always passes onlyUsers=true, unlike calling the five-argument list
		// directly.
		return list(cdn.getConnectorId(), cdn.getRelativeDn(), true, multiConnector, messages);
	}

	@Override
	public Map<String, Object> readAttributes(String rdn, Set<String> attributes, Messages messages) throws InvalidParamException {
		ConnectorDn cdn = parseConnectorDn(rdn);
		return readAttributes(cdn.getConnectorId(), cdn.getRelativeDn(), attributes, messages);
	}

	@Override
	public void updateTokens(String rdn, Set<String> permTokens, Set<String> tempTokens, Messages messages) throws InvalidParamException {
		ConnectorDn cdn = parseConnectorDn(rdn);
		DirectoryConnector connector = getConnector(cdn.getConnectorId());
		// Fails before touching the directory; the first argument is a localized message key
		// filled with the connector name.
		if (!connector.isHWTokenEnabled())
			throw new InvalidParamException(Localized.msg("m:err.tokenman.hwtoken.notenabled", connector.getName()), "HW Token not enabled for connector '" + connector.getName() + "'");

		// Directory failures are logged and reported through messages instead of being thrown, so
		// the caller sees a normal return and must check messages.
		try {
			connector.updateHWTokens(cdn, permTokens, tempTokens);
		} catch (DirectoryException e) {
			log.debug(e.getMessage(), e);
			messages.addError(e.getMessage());
		}
	}

	@Override
	public LDAPQueryResults search(String connectorId, String dn, String query, Messages messages, boolean simple) throws InvalidParamException {
		DirectoryConnector connector = getConnector(connectorId);
		return connector.search(dn, query, true, simple, messages);
	}

	@Override
	public DirectoryConnector getConnector(String connectorId) throws InvalidParamException {
		// The registry returns null for an unknown id; turning that into an exception means
		// callers of this method never receive null.
		DirectoryConnector connector = authService.getConnector(connectorId);
		if (connector == null)
			throw new InvalidParamException("m:err.invalid.connector", "Invalid connector '" + connectorId + "'!", "connectorId");
		return connector;
	}

	@Override
	public DirectoryConnector getConnectorForRdn(String rdn) throws InvalidParamException {
		return getConnector(parseConnectorDn(rdn).getConnectorId());
	}

	@Override
	public LDAPQueryResults list(String connectorId, String dn, boolean onlyUsers, boolean multiConnector, Messages messages) throws InvalidParamException {
		DirectoryConnector connector = getConnector(connectorId);
		return connector.list(dn, onlyUsers, multiConnector, messages);
	}

	@Override
	public LDAPQueryResults listConnectors() {
		// The result has an empty DN and one LDAPConnectorObject per enabled connector, in the
		// order the registry returns them.
		LDAPQueryResults results = new LDAPQueryResults("", LDAPQueryResults.INITIAL_QUERY_RESULTS_CAPACITY);
		for (DirectoryConnector connector : getEnabledConnectors()) {
			results.add(new LDAPConnectorObject(connector));
		}
		return results;
	}

	@Override
	public Map<String, Object> readAttributes(String connectorId, String rdn, Set<String> attributes, Messages messages) throws InvalidParamException {
		DirectoryConnector connector = getConnector(connectorId);
		Map<String, Object> attrs = connector.readAttributes(rdn, attributes, messages);
		return attrs;
	}

	@Override
	public List<DirectoryConnector> getConnectors() {
		return authService.getConnectors();
	}

	@Override
	public List<DirectoryConnector> getEnabledConnectors() {
		return authService.getEnabledConnectors();
	}

	@Override
	public LdapName toLdapName(String dn) throws InvalidParamException {
		try {
			return new LdapName(dn);
		} catch (InvalidNameException e) {
			// The InvalidNameException cause is dropped; a malformed DN surfaces only as a
			// parameter error on "dn".
			throw new InvalidParamException("m:err.ivalid.dn", "invalid dn specified", "dn");
		}
	}

	@Override
	public DirectoryConnectorService getConnectorService() {
		return authService;
	}

	@Override
	public void stop() {
		authService.stop();
	}

	@Override
	public Set<String> resolveGroupMembers(List<String> groups, Set<String> users, Set<String> resolvedGroups, Set<String> notFound, Messages res) throws ServiceException {
		// Non-null caller sets are cleared and reused as outputs; a null one is replaced by a
		// local set whose contents the caller never sees.
		if (resolvedGroups == null)
			resolvedGroups = new TreeSet<>();
		else
			resolvedGroups.clear();
		if (notFound == null)
			notFound = new TreeSet<>();
		else
			notFound.clear();
		int resolved = 0;
		int enabled = 0;
		// An empty group list skips the connectors and both exceptions below, and users comes back
		// after only the cleanup. Otherwise each connector adds into the shared users,
		// resolvedGroups and notFound sets and returns a count: no enabled connectors gives
		// LDAP_NOT_CONFIGURED, and a summed count of zero gives LDAP_ERROR.
		if (!groups.isEmpty()) {
			for (DirectoryConnector prov : authService.getEnabledConnectors()) {
				enabled++;
				resolved += prov.resolveGroupMembers(groups, users, resolvedGroups, notFound, res);
			}

			// no enabled connectors
			if (enabled == 0)
				throw new ServiceException(ServiceException.LDAP_NOT_CONFIGURED);

			// no connector resolved anything
			if (resolved == 0)
				throw new ServiceException(ServiceException.LDAP_ERROR);
		}
		// Names that ended up in users or resolvedGroups, possibly through another connector, are
		// removed from notFound.
		notFound.removeAll(users);
		notFound.removeAll(resolvedGroups);

		// The caller's own users set is returned, filled in place.
		return users;
	}

	@Override
	public Set<String> resolveGroupMembers(String connectorId, String userOrGroupDn) throws DirectoryException {
		Set<String> notFound = new TreeSet<String>();
		Set<String> resolvedGroups = new TreeSet<String>();

		// The resolvedGroups and notFound sets here are local and discarded; only the user set is
		// returned.
		DirectoryConnector connector = authService.getConnector(connectorId);
		if (connector == null)
			throw new DirectoryException("Invalid connector '" + connectorId + "'!");

		Set<String> users = connector.resolveGroupMembers(userOrGroupDn, resolvedGroups, notFound);

		return users;

	}

}
