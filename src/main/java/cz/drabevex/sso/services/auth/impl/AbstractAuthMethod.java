/*
 * Supplies the default finishAuth, which accepts the client's response when it matches the
 * challenge key and the secret.
 */
package cz.drabevex.sso.services.auth.impl;

import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.AuthMethod;

public abstract class AbstractAuthMethod implements AuthMethod
{

	@Override
	public boolean finishAuth(AuthContext auth, String challengeFDN, String challengeToken, String secretToken, String[] args)
	{
		return finishAuthDefault(auth, challengeFDN, challengeToken, secretToken, args);
	}

	public static boolean finishAuthDefault(AuthContext auth, String challengeFDN, String challengeToken, String secretToken, String[] args)
	{
		boolean ret = false;
		// Requires exactly two arguments and a 32-character response in args[1]. AuthToken.auth
		// hex-decodes the response, the challenge key and the secret, requires equal lengths, and
		// checks byte by byte that response XOR key equals the secret.
		if (args.length != 2 || args[1].length() != 32 || !AuthToken.auth(args[1], AuthToken.parse(challengeToken).getKey(), secretToken))
		{
			auth.failed(false, "Protocol error (invalid token)!", "Protocol error! Invalid token received from client!");
		}
		else
		{
			auth.onAuthSuccess(challengeFDN);
			ret = true;
		}
		return ret;
	}

}
