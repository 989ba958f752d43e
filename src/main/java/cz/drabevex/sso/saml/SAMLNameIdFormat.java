/*
 * Lists the SAML NameID formats, each tied to the URN string it stands for; getValue returns that
 * URN for writing into an assertion.
 */
package cz.drabevex.sso.saml;

/**
 * Format of the NameID sent in the SAML assertion Subject.
 *
 */
public enum SAMLNameIdFormat {

	UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
	EMAIL("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
	X509_SUBJECT("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName"),
	WINDOWS("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName"),
	KERBEROS("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos"),
	ENTITY("urn:oasis:names:tc:SAML:2.0:nameid-format:entity"),
	PERSISTENT("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
	TRANSIENT("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

	/**
	 * The URN as sent. Changing a string changes the output, but renaming a constant does not.
	 */
	private final String value;

	SAMLNameIdFormat(String v) {
		this.value = v;
	}

	public String getValue() {
		return this.value;
	}

}
