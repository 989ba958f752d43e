package cz.drabevex.sso.config;

/**
 * Digest used for the signature of SAML assertions (RSA-SHA1 or RSA-SHA256).
 */
public enum SAMLSignatureAlgorithm {
	SHA1, SHA256
}
