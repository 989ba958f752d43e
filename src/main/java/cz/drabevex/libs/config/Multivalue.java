/*
 * Converts between a list of values and one string. make quotes each value through escapeValue and
 * joins the quoted values with the separator; parse reads such a string back and also takes
 * unquoted items. A null value is written as an empty quoted pair, so it comes back as an empty
 * string.
 */
package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Several values in one string, each in double quotes (backslash escapes quotes and backslashes)
 * and joined by a separator: "a","b \"c\"". Parsing also takes unquoted items: a, b.
 */
public final class Multivalue {

	private Multivalue() {
	}

	public static String escapeValue(String value) {
		// The capacity covers the two quotes; each escape adds one more character.
		StringBuilder sb = new StringBuilder(value == null ? 2 : value.length() + 2);
		sb.append('"');
		if (value != null) {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\');
				}
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	public static String make(List<?> values, char separator) {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(escapeValue(v == null ? null : v.toString()));
		}
		return sb.toString();
	}

	public static List<String> parse(String value, char separator) {
		List<String> ret = new ArrayList<>();
		// Null or blank input gives an empty list, not a list holding one empty item.
		if (value == null || value.trim().isEmpty()) {
			return ret;
		}
		int i = 0;
		int len = value.length();
		while (true) {
			// Skips leading whitespace but stops at a separator that is itself whitespace, such as
			// a tab, so items stay apart.
			while (i < len && Character.isWhitespace(value.charAt(i)) && value.charAt(i) != separator) {
				i++;
			}
			StringBuilder item = new StringBuilder();
			if (i < len && value.charAt(i) == '"') {
				i++;
				while (i < len && value.charAt(i) != '"') {
					// A backslash makes the next character literal; a backslash that is the last
					// character is kept as it is.
					if (value.charAt(i) == '\\' && i + 1 < len) {
						i++;
					}
					item.append(value.charAt(i++));
				}
				// Steps over the closing quote; any text after it, up to the separator, is
				// dropped, so "a" x,b gives a and b.
				i++;
				while (i < len && value.charAt(i) != separator) {
					i++;
				}
				ret.add(item.toString());
			} else {
				while (i < len && value.charAt(i) != separator) {
					item.append(value.charAt(i++));
				}
				// Unquoted items are trimmed: " a , b" gives a and b, and "a,,b" gives a, an empty
				// string and b.
				ret.add(item.toString().trim());
			}
			// A separator at the very end still adds an item: "a," gives a and an empty string,
			// because the loop runs once more after skipping the separator.
			if (i >= len) {
				break;
			}
			i++;
		}
		return ret;
	}
}
