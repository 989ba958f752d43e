package cz.drabevex.sso.services;

/**
 * Service holding ACME challenge contents.
 * 
 */
public interface AcmeChallengeService {

	/**
	 * Sets authorization challenge with specified content.
	 * 
	 * @param token
	 *            token
	 * @param content
	 *            content
	 */
	public void setChallenge(String token, String content);

	/**
	 * Reset challenge.
	 * 
	 * @param token
	 *            token
	 */
	public void resetChallenge(String token);

	/**
	 * Return content for given token.
	 * 
	 * @param token
	 *            token
	 * @return content
	 */
	public String getContent(String token);

}
