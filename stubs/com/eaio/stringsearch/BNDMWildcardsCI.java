/* Stand-in for com.eaio.stringsearch.BNDMWildcardsCI (the stringsearch library, which no registry here serves): a
   case-insensitive byte search in which '?' in the pattern matches any one byte. It scans plainly instead of by BNDM,
   with the same results. */
package com.eaio.stringsearch;

public class BNDMWildcardsCI {

	private static final byte WILDCARD = '?';

	/**
	 * Index of the first match of pattern in text[textStart, textEnd), or -1. ASCII letters match regardless of case.
	 */
	public int searchBytes(byte[] text, int textStart, int textEnd, byte[] pattern) {
		for (int i = textStart; i <= textEnd - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && (pattern[j] == WILDCARD || lower(text[i + j]) == lower(pattern[j]))) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte lower(byte b) {
		return b >= 'A' && b <= 'Z' ? (byte)(b + ('a' - 'A')) : b;
	}
}
