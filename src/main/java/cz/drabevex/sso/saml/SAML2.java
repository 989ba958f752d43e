/*
 * Holds the SAML 2.0 string constants shared by this package: the bearer subject-confirmation
 * method, the assertion, protocol and metadata XML namespaces, and the HTTP-Redirect and HTTP-POST
 * binding identifiers.
 */
package cz.drabevex.sso.saml;

/**
 * SAML2 protokol konstanty
 *
 */

public class SAML2 {
	
	public static final String SUBJECTCONFIRMATION_METHOD_BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
	public static final String XML_NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String XML_NS_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	public static final String XML_NS_METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";

	public static final String BINDING_REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    public static final String BINDING_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
}
