/*
 * Bean for one SAML attribute, filled by Jackson through its setters, holding the attribute name,
 * the LDAP attribute it maps to, its XML type and its name format.
 */
package cz.drabevex.sso.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import cz.drabevex.sso.saml.SAMLNameFormat;

public class SAMLAttributeValue {
	private String name;
	private String ldapAttribute;
	/**
	 * These defaults stay in place when the JSON omits the field: type keeps xs:string and
	 * nameFormat keeps UNSPECIFIED.
	 */
	private String type = "xs:string";
	private SAMLNameFormat nameFormat = SAMLNameFormat.UNSPECIFIED;

	public String toString() {
		return name + " = " + ldapAttribute;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLdapAttribute() {
		return ldapAttribute;
	}
	public void setLdapAttribute(String ldapAttribute) {
		this.ldapAttribute = ldapAttribute;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public SAMLNameFormat getNameFormat() {
		return nameFormat;
	}
	/**
	 * Routed through NameFormatDeserializer, so an unrecognized format falls back to UNSPECIFIED
	 * rather than failing deserialization.
	 */
	@JsonDeserialize(using = NameFormatDeserializer.class)
	public void setNameFormat(SAMLNameFormat nameFormat) {
		this.nameFormat = nameFormat;
	}
}
