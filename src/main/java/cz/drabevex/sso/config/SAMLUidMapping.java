/*
 * Two alternatives for where a SAML user ID is taken from: the NameID or an attribute.
 */
package cz.drabevex.sso.config;

public enum SAMLUidMapping {
	NAME_ID,
	ATTRIBUTE
}
