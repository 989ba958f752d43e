/*
 * Group mapped to a groupOfNames entry: the Entry constructor reads cn, description, member and
 * displayName through ApacheDSUtils helpers, and ApacheDSUtils.addGroup and updateGroup write
 * name, description and member back.
 */
package cz.drabevex.apacheds;

import java.util.Set;

import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;

public class Group implements LDAPObject{

	private String name;
	private String description;
	private Set<String> member;
	private String displayName;

	public Group(String name) {
		super();
		this.name = name;
	}

	/**
	 * cn must exist, or get("cn") returns null and this throws NullPointerException; the ""
	 * placeholder stored for a memberless group is removed, so such a group gets an empty set,
	 * while a missing member attribute gives null.
	 */
	public Group(Entry entry) throws LdapInvalidAttributeValueException {
	    name = entry.get("cn").getString();
		description = ApacheDSUtils.getOptionalAttribute(entry, "description");
		member = ApacheDSUtils.getOptionalAttributeValues(entry, "member");
		displayName = ApacheDSUtils.getOptionalAttribute(entry, "displayName");
		if(member != null && member.contains("")){
			member.remove("");
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMember(Set<String> valueSet) {
		member = valueSet;
	}

	@Override
	public String getObjectType(){
		return "group";
	}

	public Set<String> getMember() {
		return member;
	}

	@Override
	public String getRdn() {
		return "";
	}

	@Override
	public String getDn() {
		return "";
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
}
