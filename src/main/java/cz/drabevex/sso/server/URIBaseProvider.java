/*
 * Supplies the URI base to use for a given feature and host.
 */
package cz.drabevex.sso.server;

import cz.drabevex.sso.services.KShieldFeature;

public interface URIBaseProvider {
	
	public String getURIBase(KShieldFeature feature , String host);

}
