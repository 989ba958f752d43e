package cz.drabevex.sso.services.auth.impl;

import com.google.common.base.Charsets;

import cz.drabevex.libs.crypto.MD5;
import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.util.Hex;

public class AuthToken
{
	private static final RandomKeyGenerator keyGenerator = new RandomKeyGenerator();
	public static final int TOKEN_KEY_BYTES = 16;
	public static final int MAX_TOKEN_LEN = 52;
	private String timestamp;
	private String key;

	private String userId;

	public static AuthToken create()
	{
		AuthToken ret = new AuthToken();
		ret.timestamp = makeTimestampString(System.currentTimeMillis() / 1000);
		ret.key = keyGenerator.createKeyString(TOKEN_KEY_BYTES);
		return ret;
	}

	// hex encoded MD5 digest of the UTF-8 bytes of the given string
	public static String makeSecretFromString(String srcString)
	{
		byte[] digest = new byte[16];
		MD5 md5 = new MD5();

		md5.update(srcString.getBytes(Charsets.UTF_8));
		md5.md5final(digest);

		return Hex.encode(digest);
	}

	private static String makeTimestampString(long unixTimmestamp)
	{
		return Long.toHexString(unixTimmestamp);
	}

	public static AuthToken parse(String challengeToken)
	{
		AuthToken ret = new AuthToken();
		String[] tokenParts = challengeToken.split(":");
		if (tokenParts.length == 2)
		{
			ret = new AuthToken();
			ret.timestamp = tokenParts[0];
			ret.key = tokenParts[1];
		}
		return ret;
	}

	public String getTimestamp()
	{
		return timestamp;
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * returns age(in seconds) of this token (based on timestamp).
	 * if timestamp is empty(or invalid, same thing) it is taken as 0
	 */
	public long age()
	{
		long now = System.currentTimeMillis() / 1000;
		long ts = 0;
		try
		{
			ts = Long.parseLong(this.timestamp, 16);
		}
		catch (NumberFormatException e)
		{
		}
		return now - ts;
	}

	public String getValue()
	{
		return timestamp + ':' + key;
	}

	/**
	 * decodes authentication data passed as parameters of method and returns auth if secret matches
	 * @param respToken
	 * @param challegeToken
	 * @param secretToken
	 * @return is auth successful
	 */
	public static boolean auth(String respToken, String challegeToken, String secretToken)
	{
		boolean ret = false;

		byte[] resp = Hex.decode(respToken);
		byte[] seed = Hex.decode(challegeToken);
		byte[] secret = Hex.decode(secretToken);

		//secret ^ seed = resp
		if (resp.length == secret.length && secret.length == seed.length)
		{
			int i;
			for (i = 0; i < resp.length; i++)
			{
				resp[i] ^= seed[i];
				if (resp[i] != secret[i])
					break;
			}
			if (i >= resp.length)
			{
				ret = true;
			}
		}
		return ret;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return userId;
	}
}
