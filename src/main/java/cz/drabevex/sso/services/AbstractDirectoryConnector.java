package cz.drabevex.sso.services;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.sso.services.impl.ldap.LDAPBlockingTaskExecutor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directory connector implementation common methods for deriving classes.
 * 
 */
public abstract class AbstractDirectoryConnector implements DirectoryConnector {

	/** logger */
	private static final Logger log = LoggerFactory.getLogger(AbstractDirectoryConnector.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void authUser(String username, String password, ManualAuthProcessor authProcessor) {
		// Unlike authUserAsync, this creates a new LDAPBlockingTaskExecutor on every call instead
		// of using getTaskExecutor().
		authUserAsync(username, password, authProcessor, new LDAPBlockingTaskExecutor());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void authUserAsync(String challengeFDN, String password, ManualAuthProcessor authProcessor) {
		authUserAsync(challengeFDN, password, authProcessor, getTaskExecutor());
	}

	/**
	 * Authenticates a user by the provided task executor.
	 * 
	 * @param challengeFDN
	 *            user details in format userpass://[user-id], dnpass://[dn] or tokenpass://[token]
	 * @param password
	 *            password
	 * @param authProcessor
	 *            auth. processor
	 * @param tex
	 *            LDAP task executor
	 */
	private void authUserAsync(String challengeFDN, String password, ManualAuthProcessor authProcessor, LDAPTaskExecutor tex) {
		String userId;
		boolean tokenAuth = false, useDN = false;
		if (challengeFDN.startsWith("userpass://")) {
			userId = challengeFDN.substring("userpass://".length());
		} else if (challengeFDN.startsWith("tokenpass://")) {
			userId = challengeFDN.substring("tokenpass://".length());
			tokenAuth = true;
		} else if (challengeFDN.startsWith("dnpass://")) {
			userId = challengeFDN.substring("dnpass://".length());
			useDN = true;
		} else {
			userId = challengeFDN;
		}
		// A DN is passed straight to manualAuthDnAsync. User and token logins first need a search
		// by the attributes below.
		if (useDN) {
			if (log.isDebugEnabled()) {
				log.debug("LDAP auth: authenticate user with DN '" + userId + "'");
			}
			manualAuthDnAsync(userId, password, authProcessor, tex);
		} else {
			List<String> manualLoginAttributes = getAuthAttributes(tokenAuth);
			if (log.isDebugEnabled()) {
				log.debug("LDAP auth: find user '" + userId + "' by attribute(s) '" + Multivalue.make(manualLoginAttributes, ',') + "'");
			}
			manualAuthAsync(userId, manualLoginAttributes, password, authProcessor, tex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getAuthAttributes(boolean tokenAuth) {
		List<String> manualLoginAttributes;
		// A new list is built on every call, so callers may change it without touching the
		// connector's configured list.
		if (!tokenAuth) {
			List<String> connManualLoginAttributes = getManualLoginAttributes();
			// Null means no manual login attributes are configured, so the user ID attribute is
			// used alone. An empty configured list is copied as is and yields no attributes.
			if (connManualLoginAttributes == null) {
				manualLoginAttributes = new ArrayList<String>(1);
				manualLoginAttributes.add(getUserIdAttribute());
			} else {
				manualLoginAttributes = new ArrayList<String>(connManualLoginAttributes.size());
				manualLoginAttributes.addAll(connManualLoginAttributes);
			}
		} else {
			String tempAttr = getHwTokenTempAttribute();
			// The HW token attribute always comes first. The temporary attribute is appended only
			// when it is not blank.
			if (StringUtils.isNotBlank(tempAttr)) {
				manualLoginAttributes = new ArrayList<String>(2);
				manualLoginAttributes.add(getHWTokenAttribute());
				manualLoginAttributes.add(tempAttr);
			} else {
				manualLoginAttributes = new ArrayList<String>(1);
				manualLoginAttributes.add(getHWTokenAttribute());
			}
		}
		return manualLoginAttributes;
	}

	/**
	 * Manually authenticates DN using given DN and password.
	 * 
	 * @param userDN
	 *            user DN
	 * @param password
	 *            password
	 * @param authProcessor
	 *            auth. processor
	 * @param tex
	 *            LDAP task executor
	 */
	protected abstract void manualAuthDnAsync(String userDN, String password, ManualAuthProcessor authProcessor, LDAPTaskExecutor tex);

	/**
	 * Manually authenticates a user found by the given attributes using user ID and password.
	 * 
	 * @param userId
	 *            user ID
	 * @param attributes
	 *            attributes to search user by
	 * @param password
	 *            password
	 * @param authProcessor
	 *            auth. processor
	 * @param tex
	 *            LDAP task executor
	 */
	protected abstract void manualAuthAsync(String userId, List<String> attributes, String password, ManualAuthProcessor authProcessor, LDAPTaskExecutor tex);

}
