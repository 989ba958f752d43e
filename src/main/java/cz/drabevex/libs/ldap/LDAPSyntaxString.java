package cz.drabevex.libs.ldap;

/**
 * Syntax of an attribute as the schema gives it, an OID with an optional upper bound, e.g.
 * "1.3.6.1.4.1.1466.115.121.1.15{256}". Without a bound the length is unlimited.
 */
public class LDAPSyntaxString {

	private final String type;
	private final int maxLen;

	public LDAPSyntaxString(String syntaxString) {
		String s = syntaxString == null ? "" : syntaxString.trim();
		int brace = s.indexOf('{');
		if (brace >= 0 && s.endsWith("}")) {
			type = s.substring(0, brace);
			maxLen = Integer.parseInt(s.substring(brace + 1, s.length() - 1).trim());
		} else {
			type = s;
			maxLen = Integer.MAX_VALUE;
		}
	}

	public String getType() {
		return type;
	}

	public int getMaxLen() {
		return maxLen;
	}
}
