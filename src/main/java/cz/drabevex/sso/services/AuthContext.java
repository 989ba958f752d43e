package cz.drabevex.sso.services;

import cz.drabevex.libs.config.ConfigSection;

/**
 * One context serves as the callback target for challenge-token and manual authentication, and for
 * logging.
 */
public interface AuthContext extends ChallengeTokenAuthProcessor, ManualAuthProcessor, LoggingContext {
	
	public String getClientOS();
	
	/**
	 * Urceno nastaveni ID_USER a ID_USER_DN, spravce service muze udelat rollback pri neuspesnem prihlaseni
	 */
	public void onAuthSuccess(String method);	
	
	/**
	 * Nastaveny ID_USER a ID_USER_DN, spravce service muze udelat rollback 
	 * @param fatal - je treba volat failed s fatal = true, aby se smazal connection ze serveru
	 * @param message
	 */
	public void failed(boolean fatal, String message);
	
	/**
	 * Same as failed(fatal, message), with a stack trace text added for reporting.
	 */
	public void failed(boolean fatal, String message, String stackTrace);

	public void setAuth(String userId, String method);

	public PKIService getPKI();

	public void sendRandomChallengeToken();
	
	public void sendToken(String payload);

	public ConfigSection getClientConfig();

}
