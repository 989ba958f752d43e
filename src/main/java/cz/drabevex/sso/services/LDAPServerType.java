/*
 * Enumerates the kinds of LDAP server that a connector reports through getType.
 */
package cz.drabevex.sso.services;

public enum LDAPServerType {

	GENERIC, EDIR, AD, EMBEDDED
	
}
