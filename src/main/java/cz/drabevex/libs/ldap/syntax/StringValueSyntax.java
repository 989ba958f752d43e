package cz.drabevex.libs.ldap.syntax;

import cz.drabevex.libs.ldap.LDAPValueSyntax;

import java.nio.charset.StandardCharsets;

/**
 * Values of the human-readable syntaxes, which LDAP transfers as UTF-8.
 */
public class StringValueSyntax implements LDAPValueSyntax {

	public String toString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public boolean isBinary() {
		return false;
	}
}
