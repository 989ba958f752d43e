package cz.drabevex.sso.saml;

/**
 * NameFormat of an attribute in the SAML AttributeStatement.
 *
 */
public enum SAMLNameFormat {

	UNSPECIFIED("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified"),
	URI("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
	BASIC("urn:oasis:names:tc:SAML:2.0:attrname-format:basic");

	private final String value;

	SAMLNameFormat(String v) {
		this.value = v;
	}

	public String getValue() {
		return this.value;
	}

}
