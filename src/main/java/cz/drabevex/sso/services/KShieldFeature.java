package cz.drabevex.sso.services;

import java.util.EnumSet;

/**
 *	Dependancies of this enum are limited to java standart library only 
 */
public enum KShieldFeature {

	/**
	 * Web UI access and administration 
	 */
	ADMIN,
	
	/**
	 * Messaging service - dynamic yellow messages in users browsers
	 */
	MESSAGING,
	
	/**
	 *  User token (multifactor authentication) management 
	 */
	TOKENMAN, 
	
	/**
	 * Supports for dynamic groups configuration 
	 */
	DYNAMICGROUPS, 
	
	/**
	 * User profile data API server
	 */
	API, 
	
	/**
	 * SAML protocol SSO 
	 */
	SAML,
	
	/**
	 * JWT assertion sharing 
	 */
	JWT,
	
	/**
	 * Redirecting users to configured URL after login 
	 */
	REDIRECT,
	
	/**
	 * Providing authentication service for RADIUS clients 
	 */
	RADIUSCLIENT,
	
	/**
	 * Allowing connections from RADIUS clients 
	 */
	RADIUSSERVER, 
	
	/**
	 * Pushing alerts and messages to users via ntfy web service 
	 */
	NTFY,

	/**
	 * OIDC - Using this product as OID Connect provider 
	 */
	OIDC,
	
	/**
	 * The lone semicolon ends the constant list. It lets the trailing comma above stay, so a new
	 * constant can be appended without touching other lines.
	 */
	;

	/**
	 * Built once by EnumSet.allOf, so a constant added above is included automatically. The set is
	 * shared, so a change made through it is seen by every user of this field.
	 */
	public static final EnumSet<KShieldFeature> ALL_FEATURES = EnumSet.allOf(KShieldFeature.class);
	
}
