/*
 * Holds a user's directory attributes as plain fields for the LDAPObject view. The Entry
 * constructor copies them once from an LDAP entry, including its RDN and full DN. The name
 * constructor sets only the name. The setters change only this object, not the entry it was read
 * from.
 */
package cz.drabevex.apacheds;

import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;

public class User implements LDAPObject{

	private String name;
	private String sn;
	private String givenName;
	private String displayName;
	private String mail;
	private String description;
	private boolean accountDisabled;
	private String rdn;
	private String dn;

	/**
	 * All other fields stay null, accountDisabled stays false, and there is no RDN or DN.
	 */
	public User(String name) {
		super();
		this.name = name;
	}

	public User(Entry entry) throws LdapInvalidAttributeValueException {
		// cn is read directly, so the entry must carry it; the other attributes go through
		// getOptionalAttribute.
		name = entry.get("cn").getString();
		sn = ApacheDSUtils.getOptionalAttribute(entry, "sn");
		givenName = ApacheDSUtils.getOptionalAttribute(entry, "givenName");
		displayName = ApacheDSUtils.getOptionalAttribute(entry, "displayName");
		mail = ApacheDSUtils.getOptionalAttribute(entry, "mail");
		description = ApacheDSUtils.getOptionalAttribute(entry, "description");
		// The disabled flag is not an attribute of its own: it is derived from whether
		// employeeType holds the marker value "[account-disabled]".
		accountDisabled = ApacheDSUtils.attributeContains(entry, "employeeType", "[account-disabled]");
		// For the DN "cn=jdoe,ou=users,dc=example,dc=com" this gives rdn "cn=jdoe" and dn the
		// whole string.
		rdn = entry.getDn().getRdn().getName();
		dn = entry.getDn().getName();
	}

	@Override
	public String getName() {
		return name;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isAccountDisabled() {
		return accountDisabled;
	}

	public void setAccountDisabled(boolean accountDisabled) {
		this.accountDisabled = accountDisabled;
	}

	@Override
	public String getObjectType(){
		return "user";
	}

	@Override
	public String getRdn() {
		return rdn;
	}

	@Override
	public String getDn() {
		return dn;
	}
}
