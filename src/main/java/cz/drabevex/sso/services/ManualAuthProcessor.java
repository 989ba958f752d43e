/*
 * Callbacks reporting a manual authentication's success with extra parameters, or its failure and
 * cause.
 */
package cz.drabevex.sso.services;

import java.util.Map;

public interface ManualAuthProcessor {
	void onManualAuthOK(ConnectorDn dn, Map<String,Object> additionalParams);
	void onManualAuthFailed(String login, Exception failureCause);
}
