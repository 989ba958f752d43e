/*
 * Callback interface that receives either a prepared challenge, with its prefix, for a user name
 * or the exception that stopped it.
 */
package cz.drabevex.sso.services;

public interface ChallengeTokenAuthProcessor {
	
	public void onChallengeTokenPrepared(String userName, String challengePrefix, String challenge);
	
	public void onChallengeTokenFailed(String userName, Exception ex);

}
