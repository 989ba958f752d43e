package cz.drabevex.libs.ldap;

/**
 * Turns an attribute value into text for display.
 */
public interface LDAPValueSyntax {

	String toString(byte[] value);

	boolean isBinary();
}
