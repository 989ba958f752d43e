/*
 * Supplies the server configuration, the set of enabled features and a base URI per feature,
 * optionally for a manual port number.
 */
package cz.drabevex.sso.services;

import cz.drabevex.libs.config.Config;

import java.util.Set;

public interface ConfigProvider {

	public Config getServerConfig();

	public String getURIBase(KShieldFeature feature, String manualPortNumber);
	
	public Set<KShieldFeature> getEnabledFeatures();
}
