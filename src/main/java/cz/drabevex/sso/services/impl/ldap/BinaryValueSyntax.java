/*
 * Renders a raw attribute value as two HTML paragraphs, one holding its Base64 text and one its
 * upper-case hex text, for display through the LDAPValueSyntax interface.
 */
package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.libs.util.Hex;
import cz.drabevex.libs.ldap.LDAPValueSyntax;
import cz.drabevex.libs.util.Base64;

public class BinaryValueSyntax implements LDAPValueSyntax {
	private static final int INITIAL_BUFFER_CAPACITY = 2000;
	
	public String toString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(INITIAL_BUFFER_CAPACITY);
		sb.append("<p class=\"margin-top-0\">Base64: "+Base64.encodeBytes(bytes)+"</p>");
		sb.append("<p class=\"margin-top-0\">Hex: "+Hex.encode(bytes).toUpperCase()+"</p>");
		return sb.toString();
	}
	
	public boolean isBinary() {
		return false;
	}

}
