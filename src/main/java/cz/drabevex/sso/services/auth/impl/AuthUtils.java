/*
 * Static helpers for LDAP user lookup: collecting DNs from search results, joining them into one
 * string and building person search filters from a login and attribute names.
 */
package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPReferralException;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.ldap.LDAP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthUtils
{
	private final static Logger log = LoggerFactory.getLogger(AuthUtils.class);

	/**
	 * @param results
	 * @param maxUserCount maximum count of users to collect
	 * @return either null meaning no entry was returned or list of found DNs
	 */
	public static List<String> tryFindMore(LDAPSearchResults results, int maxUserCount)
	{
		List<String> ret = null;
		LDAPEntry curr;
		int users = 0;
		// The loop stops after maxUserCount non-null DNs or when results run out. A limit of 0 or
		// less returns null without reading anything.
		while (results.hasMore() && users < maxUserCount)
		{
			try
			{
				curr = results.next();
				// The list is created on the first entry read, so a lone entry with a null DN
				// yields an empty list rather than null. Null DNs do not count toward the limit.
				if (ret == null)
					ret = new ArrayList<String>();
				String dn = curr.getDN();
				if (dn != null)
				{
					ret.add(dn);
					users++;
				}
				else
				{
					log.debug("null dn returned in result entry");
					log.debug("entry: " + curr.getClass().getName() + " " + JsonUtils.toString(curr.getAttributeSet()));
				}
			}
			catch (LDAPReferralException e)
			{
				// Referrals and other LDAP errors from next() are logged at debug level and
				// skipped, and the loop continues while hasMore() is true.
				curr = null;
				if (log.isDebugEnabled())
				{
					String[] refs = e.getReferrals();
					if (refs != null)
						log.debug("ignorring referrals: [" + Arrays.toString(refs) + "]");
					else
						log.debug("ignorring referral", e);
				}
			}
			catch (LDAPException e)
			{
				if (log.isDebugEnabled())
					log.debug("error searching for users: " + LDAP.errorMessage(e));
			}
		}
		return ret;
	}

	/**
	 * Joins DNs with the separator: ['a','b'] with ';' gives 'a;b', and an empty list gives an
	 * empty string.
	 */
	public static String buildDNList(List<String> users, String listSep)
	{
		StringBuilder ret = new StringBuilder(500);
		String prepend = "";
		for (String dn : users)
		{
			ret.append(prepend);
			ret.append(dn);
			prepend = listSep;
		}
		return ret.toString();
	}


	/**
	 * For values needing no escaping, login 'jdoe' with uid and mail gives
	 * (&(objectClass=person)(|(uid=jdoe)(mail=jdoe))), and a single attribute gives
	 * (&(objectClass=person)(uid=jdoe)). A null list uses defAttr, while an empty list yields an
	 * OR with no terms. Both the attribute name and the value pass through
	 * LDAP.escapeSearchFilterValue.
	 */
	public static String makeSearchFilter(String login, List<String> loginAttrs, String defAttr)
	{
		StringBuilder sb = new StringBuilder(200);
		sb.append("(&(objectClass=person)(");
		if (loginAttrs == null)
		{
			makeExpr(defAttr, login, sb);
		}
		else if (loginAttrs.size() == 1)
		{
			makeExpr(loginAttrs.get(0), login, sb);
		}
		else
		{
			sb.append("|");
			makeExprList(loginAttrs, login, sb);
		}
		sb.append("))");
		return sb.toString();
	}

	public static void makeExprList(List<String> loginAttrs, String login, StringBuilder sb)
	{
		for (String attr : loginAttrs)
		{
			sb.append("(");
			makeExpr(attr, login, sb);
			sb.append(")");
		}
	}

	private static void makeExpr(String loginAttr, String login, StringBuilder sb)
	{
		LDAP.escapeSearchFilterValue(loginAttr, sb);
		sb.append("=");
		LDAP.escapeSearchFilterValue(login, sb);
	}

	private AuthUtils()
	{
		//make no instances
	}
}
