package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

import java.util.List;

/**
 * Static helpers over the Novell LDAP library.
 */
public final class LDAP {

	private LDAP() {
	}

	/**
	 * Opens a connection (over SSL when asked) and binds it as user. A connection that fails to
	 * bind is closed before the exception is passed on.
	 */
	public static LDAPConnection connect(String host, int port, boolean ssl, String user, String password) throws LDAPException {
		LDAPConnectionExt conn = new LDAPConnectionExt(ssl);
		conn.connect(host, port);
		try {
			bind(conn, user, password);
		} catch (LDAPException e) {
			LDAPUtils.disconnect(conn);
			throw e;
		}
		return conn;
	}

	public static void bind(LDAPConnection conn, String dn, String password) throws LDAPException {
		conn.bind(LDAPConnection.LDAP_V3, dn, password);
	}

	/**
	 * Subtree search returning the given attributes (all user attributes for null).
	 */
	public static LDAPSearchResults search(LDAPConnection conn, String base, String filter, String[] attrs) throws LDAPException {
		return conn.search(base, LDAPConnection.SCOPE_SUB, filter, attrs, false);
	}

	public static LDAPModification addAttr(String name, String value) {
		return new LDAPModification(LDAPModification.ADD, new LDAPAttribute(name, value));
	}

	public static LDAPModification addAttr(String name, byte[] value) {
		return new LDAPModification(LDAPModification.ADD, new LDAPAttribute(name, value));
	}

	public static LDAPModification deleteAttr(String name, String value) {
		return new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(name, value));
	}

	public static LDAPModification deleteAttr(String name, byte[] value) {
		return new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(name, value));
	}

	/**
	 * The modifications in the form LDAPConnection.modify takes them, applied as one operation.
	 */
	public static LDAPModification[] modifyBatch(List<LDAPModification> mods) {
		return mods.toArray(new LDAPModification[mods.size()]);
	}

	/**
	 * The (first) string value of the attribute, or null when the entry lacks it.
	 */
	public static String getOptional(LDAPEntry entry, String attribute) {
		LDAPAttribute attr = entry.getAttribute(attribute);
		return attr == null ? null : attr.getStringValue();
	}

	/**
	 * Whether the attribute holds the value, compared ignoring case (as object class names are).
	 */
	public static boolean hasValue(LDAPEntry entry, String attribute, String value) {
		LDAPAttribute attr = entry.getAttribute(attribute);
		if (attr != null) {
			for (String v : attr.getStringValueArray()) {
				if (v.equalsIgnoreCase(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Appends the value with the search filter special characters escaped (RFC 4515), e.g. "a*(b)"
	 * as "a\2a\28b\29".
	 */
	public static void escapeSearchFilterValue(String value, StringBuilder sb) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\\':
				sb.append("\\5c");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
	}

	/**
	 * Index of the first comma at or after from that is not escaped by a backslash, or -1.
	 */
	public static int findNonEscapedComma(String dn, int from) {
		for (int i = from; i < dn.length(); i++) {
			char c = dn.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == ',') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The value of the first RDN, e.g. "manager" for "cn=manager,o=org".
	 */
	public static String parseUsernameFromDN(String dn) {
		int comma = findNonEscapedComma(dn, 0);
		String rdn = comma == -1 ? dn : dn.substring(0, comma);
		return rdn.substring(rdn.indexOf('=') + 1);
	}

	/**
	 * Result code name and number, with the server's message or else the cause, e.g.
	 * "Invalid Credentials (49): ..." or "Connect Error (91): Connection refused".
	 */
	public static String errorMessage(LDAPException e) {
		StringBuilder sb = new StringBuilder(100);
		sb.append(e.resultCodeToString()).append(" (").append(e.getResultCode()).append(')');
		String serverMessage = e.getLDAPErrorMessage();
		if (serverMessage != null && !serverMessage.isEmpty()) {
			sb.append(": ").append(serverMessage);
		} else if (e.getCause() != null) {
			sb.append(": ").append(e.getCause().getMessage());
		}
		return sb.toString();
	}
}
