/*
 * Supplies a base URI string for a KShieldFeature on a given host.
 */
package cz.drabevex.sso.services;

public interface URIBaseProvider {

	String getURIBase(KShieldFeature feature, String host);

}
