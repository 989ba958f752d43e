/*
 * Callbacks reporting a manual authentication result by id, carrying user context on success.
 */
package cz.drabevex.sso.services.auth;

import java.util.Map;

public interface ManualAuthProcessor {
    void onManualAuthOK( String id, Map<String,Object> userContext );
    void onManualAuthFailed( String id, Exception e ); 
}
