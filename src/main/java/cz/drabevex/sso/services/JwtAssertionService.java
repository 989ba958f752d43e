/*
 * Looks up a JWT service provider profile by its profile ID.
 */
package cz.drabevex.sso.services;

import cz.drabevex.sso.services.impl.jwt.JwtServiceProviderProfile;

public interface JwtAssertionService  {

	JwtServiceProviderProfile getSPProfile(String profileId);

}
