/*
 * Static helpers that interpret a UserInfo: whether it is authenticated, whether it was
 * authenticated through RADIUS, and single string values taken from its attribute map with
 * fallbacks. getGUID and getDisplayName both use getFirstValue and fall back to the FDN and the
 * screen name, respectively.
 */
package cz.drabevex.sso.services;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserUtils {

	private static final Logger log = LoggerFactory.getLogger(UserUtils.class);

	public static final String CLIENT_RADIUS = "RADIUS";

	/**
	 * A user counts as authenticated only when a DN with a non-null full DN string is attached.
	 */
	public static boolean isAuthenticated(UserInfo user) {
		return user != null && user.getFDN() != null;
	}

	/**
	 * Checks only that an address is stored; the uniqueIP flag itself is not consulted.
	 */
	public static boolean hasUniqueIP(UserInfo user) {
		return user != null && user.getIpAddress() != null;
	}

	private UserUtils() {
		super();
	}

	public static boolean isRadiusAuthenticated(UserInfo user) {
		return UserUtils.isAuthenticated(user) && CLIENT_RADIUS.equals(user.getClient());
	}

	/**
	 * An array returns its first element's string form; e.g. ["a","b"] gives "a", while an empty
	 * array, a missing key or a null map give null. Any other value is converted with toString.
	 */
	public static String getFirstValue(Map<String, Object> attributes, String attributeName) {
		String ret = null;
		Object attrVal = null;
		if (attributes == null) {
			if (StringUtils.isBlank(ret) && log.isDebugEnabled()) {
				log.debug("no value found for attribute '" + attributeName + "'");
			}
			return ret;
		}
		attrVal = attributes.get(attributeName);
		if (attrVal instanceof Object[]) {
			Object[] vals = (Object[]) attrVal;
			if (vals.length > 0) {
				ret = vals[0].toString();
			}
			if (log.isDebugEnabled()) {
				log.debug("multiple values found in user attribute '" + attributeName + "' -> using first value: '"
						+ ret + "'");
			}

		} else if (attrVal != null) {
			ret = attrVal.toString();
			if (log.isDebugEnabled()) {
				log.debug("retrieved '" + ret + "' from user attribute '" + attributeName + "'");
			}
		}
		if (StringUtils.isBlank(ret) && log.isDebugEnabled()) {
			log.debug("no value found for user attribute '" + attributeName + "'");
		}
		return ret;
	}

	/**
	 * The FDN is used whenever x-guid has no value, which can itself be null for an
	 * unauthenticated user.
	 */
	public static String getGUID(UserInfo userInfo) {
		String guid = userInfo.getFirstValue("x-guid");
		if (guid == null) {
			if (log.isDebugEnabled()) {
				log.debug("No guid retrieved for user '" + userInfo.getFDN() + "' - using FDN");
			}
			guid = userInfo.getFDN();
		}
		return guid;
	}

	public static String getDisplayName(UserInfo userInfo) {
		String ret = userInfo.getFirstValue("x-displayname");
		if (ret == null) {
			if (log.isDebugEnabled()) {
				log.debug("No guid retrieved for user '" + userInfo.getFDN() + "' - using screennname");
			}
			ret = userInfo.getScreenName();
		}
		return ret;
	}

}
