package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPConnection;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LoggingContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import jcifs.util.Base64;

import org.ntlmv2.liferay.NtlmManager;
import org.ntlmv2.liferay.NtlmUserAccount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADAuthMethod extends AbstractLDAPAuthMethod
{
	private final static Logger log = LoggerFactory.getLogger(ADAuthMethod.class);
	private Set<String> acceptedDomains;
	private final boolean ntlmEnabled;
	private NtlmManager ntlmManager;
	// one challenge per client connection, as connections negotiate at the same time
	private final Map<AuthContext, byte[]> serverChallenges = Collections.synchronizedMap(new WeakHashMap<>());
	private static final RandomKeyGenerator keyGenerator = new RandomKeyGenerator();

	public ADAuthMethod(boolean enabled, LDAPConnector connector, ConfigSection ldapInstance)
	{
		super(enabled, connector);

		ntlmEnabled = ldapInstance.getBoolean("ntlmAuthEnabled");
		if (ntlmEnabled)
		{
			String domain = ldapInstance.get("ntlmAuthDomain");
			String dcHost = ldapInstance.get("ntlmAuthDCHost");
			String dcName = ldapInstance.get("ntlmAuthDCName");
			// The NTLM service account must be a machine-style principal; see
			// makeServiceAccountName.
			String serviceAccount = makeServiceAccountName(ldapInstance.get("ntlmAuthServiceAccount"), domain);
			String servicePassword = ldapInstance.get("ntlmAuthServicePassword");

			// Case-insensitive ordering makes "corp" and "CORP" count as the same domain in
			// fromAcceptedDomain.
			acceptedDomains = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			acceptedDomains.add(domain);
			ntlmManager = new NtlmManager(domain, dcHost, dcName, serviceAccount, servicePassword);
		}
		else
		{
			acceptedDomains = StringList.toCaseInsensitiveSet(ldapInstance.getValues("allowedDomains"));
		}
	}

	private String makeServiceAccountName(String s, String domain)
	{
		String ret;
		if (s.indexOf('@') == -1)
		{
			if (s.endsWith("$"))
				ret = s + '@' + domain;
			else
				ret = s + "$@" + domain;
		}
		else
			ret = s;
		return ret;
	}

	@Override
	public boolean match(String id)
	{
		return id.startsWith("domain://");
	}

	@Override
	public boolean auth(AuthContext auth, String[] args)
	{
		boolean ret = false;
		String msg;

		auth.debug("domain auth requested");

		/* check support (do it after auth method match and reading all tokens to prevent causing error on client) */
		if (auth.getClientOS() == null)
		{
			auth.failed(false, "Outdated/unknown client version!");
		}
		else if (!enabled)
		{
			msg = "Domain authentication not enabled on connector '" + connector.getID() + "'!";
			auth.failed(false, "Domain authentication not enabled!", msg);
		}
		else
		{
			String challengeFDN = args[1];
			auth.setAuth("A", challengeFDN);

			int backslash = challengeFDN.indexOf('\\');

			String userDomain = backslash == -1 ? "" : challengeFDN.substring(9, backslash);
			String userDN = challengeFDN.substring(backslash + 1);

			if (backslash == -1)
			{
				auth.failed(false, "Access denied!", "Access denied (invalid domain user identifier '" + challengeFDN + "')!");
			}
			else if (!fromAcceptedDomain(userDomain))
			{
				msg = "Access denied (authentication not allowed for domain '" + userDomain + "')!";
				auth.failed(false, "Access denied!", msg);
			}
			else if (!connector.canAuthenticate(userDN))
			{
				msg = "Access denied (authentication not allowed for '" + userDN + "')!";
				auth.failed(false, "Access denied!", msg);
			}
			else
			{
				try
				{
					// Returns true only once a challenge token has been sent, meaning the client
					// must answer through finishAuth.
					if (ntlmEnabled)
					{
						String ntlmData = getNtlmV2Data(args);

						ret = startNTLMAuth(auth, ntlmData);
					}
					else
					{
						startSimpleAuth(auth);
						ret = true;
					}
				}
				catch (IOException ex)
				{
					// Raised by NTLM negotiation; the attempt fails and ret stays false.
					auth.failed(false, "NTLM error!", "NTLM negotiation failed! (" + ex.getMessage() + ")");
				}
			}
		}
		return ret;
	}

	private boolean startNTLMAuth(AuthContext auth, String ntlmData) throws IOException
	{
		boolean ret = false;
		if (ntlmData != null)
		{
			// The challenge is stored before negotiating so that finishAuth can check the client's
			// response against the same bytes.
			byte[] serverChallenge = keyGenerator.createKey(8);
			serverChallenges.put(auth, serverChallenge);
			byte[] src = Base64.decode(ntlmData);
			byte[] challengeData = ntlmManager.negotiate(src, serverChallenge);
			String challenge = Base64.encode(challengeData);
			auth.sendToken("ntlmv2:" + challenge);
			ret = true;
		}
		else
		{
			auth.failed(false, "NTLM error!", "Failed to read NTLM negotiation data from client authentication request!");
		}
		return ret;
	}

	/**
	 * Scans from the last argument back, so when several "ntlmv2:" arguments are present the last
	 * one wins; returns the Base64 text after the 7-character prefix, or null if none exists.
	 */
	private String getNtlmV2Data(String[] args)
	{
		String ret = null;
		for (int i = args.length - 1; i >= 0; i--)
		{
			String arg = args[i];
			if (arg.startsWith("ntlmv2:"))
			{
				ret = arg.substring(7);
				break;
			}
		}
		return ret;
	}

	private void startSimpleAuth(AuthContext auth)
	{
		auth.sendRandomChallengeToken();
	}

	/**
	 * A null set allows every domain; any exception during the lookup denies the domain.
	 */
	private boolean fromAcceptedDomain(String domain)
	{
		boolean ret;
		try
		{
			if (acceptedDomains == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("no accepted domains set => allow all domains");
				}
				ret = true;
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("check domain '" + domain + "'");
				}
				if (!acceptedDomains.contains(domain))
				{
					ret = false;
				}
				else
				{
					ret = true;
				}
			}
		}
		catch (Exception e)
		{
			log.error("error validating domain name!", e);
			ret = false;
		}
		return ret;
	}

	@Override
	public void writeConfig(Writer out, LoggingContext logger)
	{
		// nothing
	}

	@Override
	public boolean diagnose(LDAPConnection conn, Messages msgs)
	{
		return true;
	}

	@Override
	public String getName()
	{
		return "AD";
	}

	@Override
	public boolean finishAuth(AuthContext auth, String challengeFDN, String challengeToken, String secretToken, String[] args)
	{
		boolean ret = false;
		if (ntlmEnabled)
		{
			// The client's NTLM response must be in args[1] with the "ntlmv2:" prefix.
			if (args[1].startsWith("ntlmv2:"))
			{
				byte[] src = Base64.decode(args[1].substring(7));
				String userDN = challengeFDN.substring(challengeFDN.indexOf('\\') + 1);
				try
				{
					// remove takes the stored challenge out, so each challenge can complete only
					// one authentication.
					NtlmUserAccount account = ntlmManager.authenticate(src, serverChallenges.remove(auth));
					// Valid NTLM credentials are not enough: the authenticated account name must
					// match the requested user, ignoring case.
					if (account != null && userDN.equalsIgnoreCase(account.getUserName()))
					{
						auth.onAuthSuccess(userDN);
						ret = true;
					}
					else
					{
						auth.failed(false, "NTLM authentication failed!", "NTLM authentication failed for '" + userDN + "'! (user name mismatch)");
					}
				}
				catch (Exception e)
				{
					auth.debug(e);
					String msg = e.getMessage();
					if (msg == null)
						msg = "unspecified";
					auth.failed(false, "NTLM authentication failed!", "NTLM authentication failed for '" + userDN + "'! (" + msg + ")");
				}
			}
			else
			{
				auth.failed(false, "Authentication failed!", "NTLM authentication is enabled, but client sent invalid NTLM response!");
			}
		}
		else
		{
			try
			{
				String userDN = challengeFDN.substring(challengeFDN.indexOf('\\') + 1);
				// Without NTLM, the user part after the backslash goes to the base class's default
				// challenge and secret check.
				ret = finishAuthDefault(auth, userDN, challengeToken, secretToken, args);
			}
			catch (Exception e)
			{
				auth.failed(true, "Authentication failed!", "Failed to finish AD authentication for '" + challengeFDN + "'! (" + e.getMessage() + ")");
				if (log.isDebugEnabled())
				{
					log.debug("AD auth failed", e);
				}
			}
		}
		return ret;
	}

	/**
	 * Tells which mode is in effect: "AD_NTLM" for NTLM, "AD" for the plain challenge.
	 */
	@Override
	public String getSubType(String challengeFDN)
	{
		if (ntlmEnabled)
		{
			return "AD_NTLM";
		}
		else
		{
			return "AD";
		}
	}

}
