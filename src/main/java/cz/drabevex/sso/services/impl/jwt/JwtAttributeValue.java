package cz.drabevex.sso.services.impl.jwt;

/**
 * One configured JWT claim: a constant value or the first value of an LDAP attribute.
 */
public class JwtAttributeValue {
	private String name;
	private boolean constant;
	private String ldapAttribute;
	private String value;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isConstant() {
		return constant;
	}
	public void setConstant(boolean constant) {
		this.constant = constant;
	}
	public String getLdapAttribute() {
		return ldapAttribute;
	}
	public void setLdapAttribute(String ldapAttribute) {
		this.ldapAttribute = ldapAttribute;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
