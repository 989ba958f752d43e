package com.liferay.portal.kernel.util;

/**
 * Holds constant Strings for commonly used characters, strings, and phrases.
 */
public final class StringPool {

	/**
	 * An empty String.
	 */
	public static final String BLANK = "";
}
