/*
 * Callbacks reporting whether a challenge token for a device was prepared or failed.
 */
package cz.drabevex.sso.services.auth;

public interface ChallengeTokenAuthProcessor {
    void onChallengeTokenPrepared( String deviceId, String token );
    void onChallengeTokenFailed( String token, Exception e );
}
