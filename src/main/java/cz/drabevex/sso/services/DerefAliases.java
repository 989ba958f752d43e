package cz.drabevex.sso.services;

/**
 * If you specify the derefAliases constraints on the LDAPSearchConstraints 
 * object and pass this object as a parameter to the search method, 
 * the dereferencing of the matching aliases also occurs.
 * In order to use the derefAliases property, specify one of the four values DerefAliases argument
 */
public enum DerefAliases {
	/**
	 * The numbers are the LDAP derefAliases protocol codes, passed on through getValue().
	 */
	NEVER(0),
	SEARCHING(1),
	FINDING(2),
	ALWAYS(3);
	
	final int value;
	
	public int getValue() {
		return value;
	}
	
	DerefAliases(int value) {
		this.value = value;
	}
}
